/*
 * Lists related startups as a vertical stack of StartupRelevantItemView rows inside the detail
 * screen. init builds the stack once. Each setStartup call clears it and adds one row per entry of
 * the startup's relevants list, in list order.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.ViewUtils;

public class StartupRelevantView extends FrameLayout implements IStartupDetailItem {
    public StartupRelevantView(Context context) {
        super(context);
        init();
    }

    public StartupRelevantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupRelevantView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private LinearLayout panelContainer;

    private void init() {
        panelContainer = new LinearLayout(getContext());
        // Adding the container first gives it layout params from this frame, so getLayoutParams
        // below is non-null.
        addView(panelContainer);
        panelContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        panelContainer.setBackgroundColor(getResources().getColor(R.color.startup_detail_bg));
        panelContainer.setPadding(0, ViewUtils.dp2px(0), 0, 0);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private Startup startup;

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;

        int count = 0;

        // Clearing before rebuilding keeps repeated binds from stacking duplicate rows. A null or
        // empty relevants list leaves the stack empty.
        panelContainer.removeAllViews();
        if(startup.relevants!=null&&startup.relevants.size()!=0){

            count = startup.relevants.size();
            for(int i=0;i<count;i++){
                Startup relevant = startup.relevants.get(i);
                StartupRelevantItemView sv = new StartupRelevantItemView(getContext());
                panelContainer.addView(sv);
                sv.setStartup(relevant);
            }

        }
    }
}
