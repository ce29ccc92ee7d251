/*
 * A card for the startup tied to the user's current role, showing its logo, name and concept.
 * setUser stores the user and hides the whole card when there is no current role or the role has
 * no startup. Otherwise it fills in the card. A logo tap reads the current role from the stored
 * user again and opens that startup's detail screen, so setUser must run before any tap.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class InvestorCompanyView extends FrameLayout implements IUserDetailItem {
    public InvestorCompanyView(Context context) {
        super(context);
        init();
    }

    public InvestorCompanyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorCompanyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private ImageView imgLogo;
    private TextView lbName;
    private TextView lbDesc;

    /**
     * Built once per instance. Corners are rounded with a 25 dp radius converted to pixels, and
     * one placeholder covers the loading, empty-URI and failure states.
     */
    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_default_head_loading)
            .showImageForEmptyUri(R.drawable.icon_default_head_loading)
            .showImageOnFail(R.drawable.icon_default_head_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(25)))
            .build();

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.investor_company_view, this);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        lbName = (TextView) findViewById(R.id.lbName);
        lbDesc = (TextView) findViewById(R.id.lbDesc);

        imgLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The role is looked up at tap time rather than cached, so the tap follows the
                // user's role as it is then. The user field must already be set.
                Role r = user.getCurrentRole();
                if (r != null && r.startup != null) {
                    StartupDetailActivity.showStartup(getContext(), r.startup.id, r.startup);
                }
            }
        });
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private User user;

    @Override
    public void setUser(User u) {
        user = u;
        Role r = user.getCurrentRole();
        // Both branches set visibility, so a later call with a startup makes the
        // card visible again.
        if (r == null || r.startup == null) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
            Startup startup = r.startup;
            ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, displayImageOptions);
            lbName.setText(startup.name);
            // A null concept becomes an empty string, so text from an earlier user does not
            // remain.
            lbDesc.setText(startup.concept == null ? "" : startup.concept);
        }
    }
}
