/*
 * Renders a startup's team section: company name and description with an optional "more" button,
 * then a row of members and a row of past-round investors. setStartup picks how many tiles fit per
 * row from the screen density and fills each row with UserPhotoNameTitleView tiles. When a list is
 * longer than that limit, the last slot becomes a "more" tile that opens RoleDetailActivity with
 * the whole list as JSON. The description button opens the full text through TextDetailView.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.RoleDetailActivity;
import com.solnovio.ttt.controller.common.TextDetailView;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;

import java.util.List;

public class StartupTeamView extends FrameLayout implements IStartupDetailItem {
    private TextView lbCompanyName;
    private TextView lbCompanyDesc;
    private Button btnCompanyMore;

    private View panelFounders;
    private LinearLayout panelFoundersContainer;
    private View panelInvestors;
    private LinearLayout panelInvestorsContainer;
    /**
     * Tiles per row, counting a "more" tile; recomputed on each setStartup call.
     */
    private int maxItemCount = 5;

    public StartupTeamView(Context context) {
        super(context);
        init();
    }

    public StartupTeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupTeamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_team, this);

        lbCompanyName = (TextView) findViewById(R.id.lbCompanyName);
        lbCompanyDesc = (TextView) findViewById(R.id.lbCompanyDesc);
        btnCompanyMore = (Button) findViewById(R.id.btnCompanyMore);
        panelFounders = findViewById(R.id.panelFounders);
        panelFoundersContainer = (LinearLayout) findViewById(R.id.panelFoundersContainer);
        panelInvestors = findViewById(R.id.panelInvestors);
        panelInvestorsContainer = (LinearLayout) findViewById(R.id.panelInvestorsContainer);

        // The listener reads the startup field, so it only works after setStartup has stored one.
        btnCompanyMore.setOnClickListener(onClickBtnMore);

    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private Startup startup;

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;


        // Densities of 240 dpi and below get 4 tiles per row, and higher densities get 5.
        if(ViewUtils.densityDpi()<=240)
        {
            maxItemCount = 4;
        }
        else
        {
            maxItemCount = 5;
        }


        // With neither a name nor a description, the name label is hidden and a placeholder
        // description is shown. Otherwise a missing name shows as empty text and a missing
        // description shows the placeholder.
        if (TextUtils.isEmpty(startup.companyName) && TextUtils.isEmpty(startup.companyDesc)) {
            lbCompanyName.setText("");
            lbCompanyName.setVisibility(GONE);
            lbCompanyDesc.setText("暂无团队介绍");
        } else {
            lbCompanyName.setVisibility(VISIBLE);
            lbCompanyName.setText(TextUtils.isEmpty(startup.companyName) ? "" : startup.companyName);
            lbCompanyDesc.setText(TextUtils.isEmpty(startup.companyDesc) ? "暂无团队介绍" : startup.companyDesc);
        }

        // The button appears only for descriptions longer than 60 characters; shorter or null
        // descriptions hide it.
        if (startup.companyDesc != null && startup.companyDesc.length() > 60)
            btnCompanyMore.setVisibility(VISIBLE);
        else
            btnCompanyMore.setVisibility(GONE);

        //团队成员
        final List<Role> members = startup.members;
        if (members != null && members.size() != 0) {
            panelFounders.setVisibility(VISIBLE);
            panelFoundersContainer.removeAllViews();
            // With 7 members and a limit of 5, indices 0 to 3 show members and index 4 becomes the
            // "more" tile, so four members appear. With exactly 5 members all five show, because
            // the list is not longer than the limit.
            for (int i = 0; i < Math.min(maxItemCount, members.size()); i++) {
                if (i == maxItemCount - 1 && members.size() > maxItemCount) {
                    UserPhotoNameTitleView user = new UserPhotoNameTitleView(getContext());
                    panelFoundersContainer.addView(user);
                    user.showAsMoreStyle();
                    user.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The extras carry a title, a count text built from the full list
                            // size, and every member serialized with the shared Gson instance, not
                            // just the hidden ones.
                            Intent i = new Intent(getContext(), RoleDetailActivity.class);
                            i.putExtra("title", "团队成员");
                            i.putExtra("roleDesc", "共" + members.size() + "个" + "团队成员");
                            i.putExtra("roles", GSONUtil.getGsonInstence().toJson(members));
                            getContext().startActivity(i);
                        }
                    });
                } else {
                    Role m = members.get(i);
                    UserPhotoNameTitleView user = new UserPhotoNameTitleView(getContext());
                    panelFoundersContainer.addView(user);
                    user.setRole(m);
                }
            }
        } else {
            // Tiles from an earlier bind stay in the container here, but the whole panel is
            // hidden.
            panelFounders.setVisibility(GONE);
        }

        //投资者
        if (startup.investors != null && startup.investors.size() != 0) {
            panelInvestors.setVisibility(VISIBLE);
            panelInvestorsContainer.removeAllViews();
            // The investor row follows the same limit and "more" tile rule as the member row.
            for (int i = 0; i < Math.min(maxItemCount, startup.investors.size()); i++) {
                if (i == maxItemCount - 1 && startup.investors.size() > maxItemCount) {
                    UserPhotoNameTitleView user = new UserPhotoNameTitleView(getContext());
                    panelInvestorsContainer.addView(user);
                    user.showAsMoreStyle();

                    user.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getContext(), RoleDetailActivity.class);
                            i.putExtra("title", "过往轮次投资人");
                            i.putExtra("roleDesc", "共" + startup.investors.size() + "个" + "过往轮次投资人");
                            i.putExtra("roles", GSONUtil.getGsonInstence().toJson(startup.investors));
                            getContext().startActivity(i);
                        }
                    });
                } else {
                    final Role inv = startup.investors.get(i);
                    UserPhotoNameTitleView user = new UserPhotoNameTitleView(getContext());
                    panelInvestorsContainer.addView(user);
                    user.setRole(inv);
                }
            }
        } else {
            panelInvestors.setVisibility(GONE);

        }
    }

    /**
     * Uses the description stored by the last setStartup call.
     */
    View.OnClickListener onClickBtnMore = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextDetailView.showTextDetail(getContext(), "团队介绍", startup.companyDesc);
        }
    };
}
