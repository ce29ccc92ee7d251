/*
 * Shows a user's description in an ExpandableTextView as one item of a user detail screen. A null
 * description is treated as empty, and the text is trimmed before display.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.incubator.ExpandableTextView;
import com.solnovio.ttt.model.User;

public class InvestorIntroView extends FrameLayout implements IUserDetailItem {

    private ExpandableTextView lbIntro;
    private User user;

    public InvestorIntroView(Context context) {
        super(context);
        init();
    }

    public InvestorIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorIntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.investor_intro_view, this);
        lbIntro = (ExpandableTextView) findViewById(R.id.lbIntro);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
        String s = (user.description == null ? "" : user.description);
        // Each call passes a new, empty state array with position 0, so no expand or collapse
        // state from an earlier call is handed back in.
        SparseBooleanArray mCollapsedStatus = new SparseBooleanArray();
        lbIntro.setText(s.trim(), mCollapsedStatus, 0);
    }
}
