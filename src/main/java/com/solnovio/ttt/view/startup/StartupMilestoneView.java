/*
 * Shows a startup's milestones as a vertical list inside the detail screen, with one
 * StartupMilestoneItemView per milestone in list order. init builds the container once, and each
 * setStartup call clears it and rebuilds it from startup.milestones.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Milestone;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.ViewUtils;

public class StartupMilestoneView extends FrameLayout implements IStartupDetailItem {

    private LinearLayout panelContainer;
    private Startup startup;

    public StartupMilestoneView(Context context) {
        super(context);
        init();
    }

    public StartupMilestoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupMilestoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        panelContainer = new LinearLayout(getContext());
        addView(panelContainer);
        // FrameLayout.addView gives the child default layout params, so getLayoutParams is
        // non-null here and its width can be set to match the parent.
        panelContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        panelContainer.setBackgroundColor(getResources().getColor(R.color.startup_detail_bg));
        panelContainer.setPadding(0, ViewUtils.dp2px(10), 0, 0);
    }

    @Override
    public int getViewType() {
        // Reports this view to the detail list as a detail item.
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;

        // The container is cleared first so that rebinding never adds rows on top of old ones; a
        // null or empty milestone list leaves it empty.
        panelContainer.removeAllViews();
        if(startup.milestones == null || startup.milestones.size() == 0){
            return;
        }

        StartupMilestoneItemView itemView;
        Milestone milestone;
        // Every row keeps its connector line except the last one. Example: three milestones show
        // lines under the first two only.
        for(int i=0; i<startup.milestones.size(); i++){
            milestone = startup.milestones.get(i);
            itemView = new StartupMilestoneItemView(getContext());
            panelContainer.addView(itemView);
            itemView.setMilestone(milestone);
            // the last item has no line to a following one
            if(i == startup.milestones.size() - 1)
                itemView.setConnectLineVisibilty(false);
        }

    }

}
