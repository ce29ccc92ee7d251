/*
 * Lists a user's colleges, one inflated row per education entry that names a college. setUser
 * empties the container before adding rows, so binding a new user replaces the previous list.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Education;
import com.solnovio.ttt.model.User;

public class InvestorCollegeView extends FrameLayout implements IUserDetailItem {

    public InvestorCollegeView(Context context) {
        super(context);
        init();
    }

    public InvestorCollegeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorCollegeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private ViewGroup panelContainer;

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.investor_college_view, this);

        panelContainer = (ViewGroup) findViewById(R.id.panelContainer);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setUser(User user) {
        // Clearing first keeps repeated setUser calls from stacking duplicate rows.
        panelContainer.removeAllViews();
        // A null or empty college list leaves the container empty.
        if (user.colleges != null && user.colleges.size() > 0) {
            for (Education ec : user.colleges) {
                // Entries without a college are skipped.
                if (ec.college != null) {
                    // Because the row is inflated with a null parent, the layout_* attributes on
                    // its XML root are not applied. addView gives it the container's default
                    // params.
                    ViewGroup vg = (ViewGroup)
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.investor_college_item_view, null);
                    TextView lbName = (TextView) vg.findViewById(R.id.lbName);
                    lbName.setText(ec.college.name);

                    panelContainer.addView(vg);
                }
            }
        }
    }
}
