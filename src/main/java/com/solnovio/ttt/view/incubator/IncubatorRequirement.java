/*
 * Shows a startup's incubator application requirement as an ordinary detail row. setStartup reads
 * the requirement from the startup's camp and puts it, trimmed, into the label that init found in
 * the inflated layout.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

/**
 *  孵化器的申请要求
 *
 */
public class IncubatorRequirement extends FrameLayout implements IStartupDetailItem{

    private Startup startup;

    public IncubatorRequirement(Context context) {
        super(context);
        init();
    }

    public IncubatorRequirement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorRequirement(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private TextView lbIntro;
    /**
     * Each constructor calls this, so lbIntro is bound before setStartup can use it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.incubator_detail_requirement, this);
        lbIntro = (TextView) findViewById(R.id.incubator_require);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup s) {
        startup = s;

        // With no camp the label keeps whatever text it showed before. A null requirement becomes
        // an empty string, which clears the label.
        if (startup.camp != null) {
            String t = startup.camp.requirement == null ? "" : startup.camp.requirement.trim();
            lbIntro.setText(t);
        }
    }

}
