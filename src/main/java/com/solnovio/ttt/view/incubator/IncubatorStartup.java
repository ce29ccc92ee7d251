/*
 * Lays out the startups linked to a startup's investor roles as a grid of StartupImageView tiles.
 * setStartup rebuilds followStartups from those roles and then calls showFollowsStartups. That
 * method clears panelParent, adds one horizontal row per group of maxItemCount entries, and fills
 * the rows in list order. Both steps share followStartups and maxItemCount, which are public, so
 * the list must be complete before the layout step runs.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

import java.util.ArrayList;
import java.util.List;

public class IncubatorStartup extends FrameLayout implements IStartupDetailItem{

    private Startup startup;

    public IncubatorStartup(Context context) {
        super(context);
        init();
    }

    public IncubatorStartup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorStartup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private LinearLayout panelParent;
    public List<Startup> followStartups = new ArrayList<Startup>();
    /**
     * Tiles per row. It is also the divisor for the row count and the tile width, so it must stay
     * above zero.
     */
    public int maxItemCount = 4;
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_startup, this);
        panelParent = (LinearLayout) findViewById(R.id.panelParent);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup s) {
        startup = s;
        // Both density branches set four tiles per row.
        if(ViewUtils.densityDpi() <= DisplayMetrics.DENSITY_HIGH){
            maxItemCount = 4;
        }else{
            maxItemCount = 4;
        }
        List<Startup> startups = new ArrayList<Startup>();
        List<Role> roles;
        Role role;
        // Clearing first means that repeated setStartup calls replace the list instead of adding
        // to it.
        followStartups.clear();
        startups.clear();

        // Only investor-type roles count. Each one adds its startup in role order; roles is
        // null-checked, so a startup without roles yields an empty grid.
        if (startup.roles != null) {
            roles = startup.getRoleByType(Const.RoleType.Investor);
            if (roles != null && roles.size() > 0) {
                for (int i = 0 ; i < roles.size() ; i++) {
                    role = roles.get(i);
                    startups.add(role.startup);
                }
            }
        }

        if (startups != null) {
            followStartups.addAll(startups);
        }
        showFollowsStartups();

    }

    private void showFollowsStartups() {
        panelParent.removeAllViews();
        // One row is added beyond the integer quotient. For example, 5 startups at 4 per row give
        // 5/4+1 = 2 rows (4 tiles and 1). 4 startups also give 2 rows, the second one empty. 0
        // startups give one empty row.
        int vertical = followStartups.size() / maxItemCount + 1;

        StartupImageView startupImageView;
        LinearLayout followStartupsView;
        List<LinearLayout> listFollow = new ArrayList<LinearLayout>();

        for (int i = 0 ; i < vertical ; i ++) {
            followStartupsView = new LinearLayout(getContext());
            followStartupsView.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            followStartupsView.setLayoutParams(lp);
            // These padding values are raw pixels, not dp.
            followStartupsView.setPadding(15, 0, 15, 0);
            listFollow.add(followStartupsView);
            panelParent.addView(listFollow.get(i));
        }
        int spacing = 5;
        // The screen width is split evenly and 5 px of spacing is taken from each tile. For
        // example, 1080 px at 4 per row gives 1080/4 - 5 = 265 px.
        int partWidth = ViewUtils.getScreenWidth()/maxItemCount - spacing;

        if (followStartups != null && followStartups.size() > 0) {
            for (int i = 0; i < vertical; i++) {
                for (int j = 0; j < maxItemCount; j++) {
                    // Row-major index: row i, column j maps to maxItemCount*i+j. The bound check
                    // leaves the unused slots of the last row empty.
                    if (maxItemCount*i + j < followStartups.size()) {
                        Startup startup = followStartups.get(maxItemCount * i + j);
                        startupImageView = new StartupImageView(getContext(), partWidth);
                        startupImageView.setStartup(startup);
                        listFollow.get(i).addView(startupImageView);
                    }
                }
            }
        }
    }

}
