/*
 * Shows a user's follower and following counts, as one item of a user detail screen. When the User
 * has no statistic, both counts are shown as 0.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.model.UserStatistic;

public class InvestorStatView extends FrameLayout implements IUserDetailItem {

    private TextView lbFollow;
    private TextView lbView;

    public InvestorStatView(Context context) {
        super(context);
        init();
    }

    public InvestorStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorStatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.investor_stat_view, this);
        lbFollow = (TextView) findViewById(R.id.lbFollow);
        lbView = (TextView) findViewById(R.id.lbView);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setUser(User user) {
        UserStatistic statistic = user.statistic;
        if (statistic != null) {
            lbFollow.setText(String.format("粉丝：%d", statistic.follower));
            // lbView shows the following count, not a view count.
            lbView.setText(String.format("关注：%d", statistic.following));
        }
        else {
            // A missing statistic shows zeros rather than keeping whatever text the label had
            // before.
            lbFollow.setText("粉丝：0");
            lbView.setText("关注：0");
        }
    }
}
