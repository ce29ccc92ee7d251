/*
 * Shows a startup's team section with the company description in an ExpandableTextView and every
 * member as a StartupMemberView, with no per-row limit. setStartup fills the name and description
 * labels, then rebuilds the member list. The separator under the row at the final index is hidden.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.TextDetailView;
import com.solnovio.ttt.controller.incubator.ExpandableTextView;
import com.solnovio.ttt.controller.startup.StartupMemberView;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;

import java.util.List;

public class StartupTeamView2 extends FrameLayout implements IStartupDetailItem {
    private TextView lbCompanyName;
    private ExpandableTextView lbCompanyDesc;

    private View panelMembers;
    private LinearLayout panelMembersContainer;

    public StartupTeamView2(Context context) {
        super(context);
        init();
    }

    public StartupTeamView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupTeamView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_team_2, this);

        lbCompanyName = (TextView) findViewById(R.id.lbCompanyName);
        lbCompanyDesc = (ExpandableTextView) findViewById(R.id.lbCompanyDesc);
        // The member panel is looked up by the panelFounders id.
        panelMembers = findViewById(R.id.panelFounders);
        panelMembersContainer = (LinearLayout) findViewById(R.id.panelMembersContainer);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private Startup startup;

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;
        // A fresh state array on every bind means the description starts from the expandable
        // view's default state at position 0 each time. An expand or collapse from an earlier bind
        // is not kept.
        SparseBooleanArray mCollapsedStatus = new SparseBooleanArray();

        if (TextUtils.isEmpty(startup.companyName) && TextUtils.isEmpty(startup.companyDesc)) {
            lbCompanyName.setText("");
            lbCompanyName.setVisibility(GONE);
            // The placeholder goes through the single-argument setText, while the branch below
            // passes the state array and position.
            lbCompanyDesc.setText("暂无团队介绍");
        } else {
            lbCompanyName.setText(TextUtils.isEmpty(startup.companyName) ? "" : startup.companyName);
            lbCompanyName.setVisibility(VISIBLE);
            lbCompanyDesc.setText(TextUtils.isEmpty(startup.companyDesc) ? "暂无团队介绍" : startup.companyDesc, mCollapsedStatus, 0);
        }

        //团队成员
        final List<Role> members = startup.members;
        if (members != null && members.size() != 0) {
            panelMembers.setVisibility(VISIBLE);
            panelMembersContainer.removeAllViews();
            for (int i = 0; i < members.size(); i++) {
                final Role m = members.get(i);

                StartupMemberView mv;
                // If allocating a member view runs out of memory, that member is skipped and the
                // loop moves on. If the skipped member is the last one, no row hides its
                // separator.
                try{
                    mv = new StartupMemberView(getContext());
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                    continue;
                }

                panelMembersContainer.addView(mv);
                mv.setMember(m);
                // Only the row at the final index hides its bottom separator.
                if(i==members.size()-1)
                    mv.hideBottomSeperator();

            }
        } else {
            panelMembers.setVisibility(GONE);
        }
    }

    View.OnClickListener onClickBtnMore = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextDetailView.showTextDetail(getContext(), "团队介绍", startup.companyDesc);
        }
    };
}
