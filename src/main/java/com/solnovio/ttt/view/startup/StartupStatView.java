/*
 * Shows a startup's follower and view counts as two labels in the detail list, filled from its
 * statistic object. When the startup carries no statistic, both labels fall back to zero.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupStatistic;

public class StartupStatView extends FrameLayout implements IStartupDetailItem {

    private TextView lbFollow;
    private TextView lbView;

    public StartupStatView(Context context) {
        super(context);
        init();
    }

    public StartupStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupStatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_stat, this);
        lbFollow = (TextView) findViewById(R.id.lbFollow);
        lbView = (TextView) findViewById(R.id.lbView);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        // The %d format needs follower and view to be integral values. A missing statistic writes
        // the same prefixes with 0, which replaces numbers from an earlier bind.
        StartupStatistic stt = startup.statistic;
        if(stt!=null){
            lbFollow.setText(String.format("关注：%d", stt.follower));
            lbView.setText(String.format("浏览：%d", stt.view));
        }else{
            lbFollow.setText("关注：0");
            lbView.setText("浏览：0");
        }
    }
}
