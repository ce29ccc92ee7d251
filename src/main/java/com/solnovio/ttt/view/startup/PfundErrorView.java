/*
 * Shows a line of text in a startup's detail page that explains why no fundraising appears. When
 * the startup has no raising, it compares the viewer's level from AccountService with the
 * startup's pfund. A lower level gets a note about who may see the project; otherwise the note
 * says fundraising has not started.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.AccountService;

public class PfundErrorView extends FrameLayout implements IStartupDetailItem {
    private Startup startup;
    private TextView lbPfundError;

    public PfundErrorView(Context context) {
        super(context);
        init();
    }

    public PfundErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PfundErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_pfund_error, this);
        lbPfundError = (TextView) findViewById(R.id.lbPfundError);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;

        AccountService accountService = AccountService.getInstance();
        // With a raising present nothing is written, and the label keeps its previous text.
        if (startup.raising == null) {
            int myLevel = accountService.getMyLevel();
            // For example, a viewer at level 1 with pfund 2 gets the pfund 2 note, while a viewer
            // at level 2 reaches the else branch. A pfund above 2 with a lower viewer level leaves
            // the label unchanged.
            if (myLevel < startup.pfund) {
                if (startup.pfund == 2) {
                    lbPfundError.setText("投资机构可见");
                } else if (startup.pfund == 1) {
                    lbPfundError.setText("投资人可见");
                }
            } else {
                lbPfundError.setText("项目还未启动融资");
            }
        }
    }
}
