/*
 * Detail-page section that shows an apply button. setStartup stores the startup and attaches a
 * click handler to the apply panel, and the handler's only action is a Log.e call.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

public class IncubatorApply extends FrameLayout implements IStartupDetailItem {

    private LinearLayout panelApply;
    private TextView apply;
    private Startup startup;

    public IncubatorApply(Context context) {
        super(context);
        init();
    }

    public IncubatorApply(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorApply(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_apply, this);
        apply = (TextView) findViewById(R.id.incubator_apply);
        panelApply = (LinearLayout) findViewById(R.id.panelApply);
    }

    @Override
    public int getViewType() {
        // Reports the detail item type defined by IStartupDetailItem.
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;
        // Each call replaces the previous listener, so binding again does not stack handlers; the
        // handler does not read the stored startup.
        panelApply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the apply-to-join label as both the tag and the message.
                Log.e("申请入驻", "申请入驻");
            }
        });

    }

}
