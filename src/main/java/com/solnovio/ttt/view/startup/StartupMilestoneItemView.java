/*
 * Shows one entry of a startup's milestone timeline: an icon chosen by the milestone type, the
 * date, and the event text. setMilestone fills these fields, and the parent list calls
 * setConnectLineVisibilty to hide the line that links an entry to the next one.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Milestone;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartupMilestoneItemView extends FrameLayout {
    private View vIcon;
    private View vConnectLine;
    private TextView lbTime;
    private TextView lbNote;

    /**
     * Formats the full date as year, month and day; each view keeps its own instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private Milestone milestone;

    public StartupMilestoneItemView(Context context) {
        super(context);
        init();
    }

    public StartupMilestoneItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupMilestoneItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.startup_milestone_item_view, this);

        vIcon = findViewById(R.id.vIcon);
        vConnectLine = findViewById(R.id.vConnectLine);
        lbTime = (TextView)findViewById(R.id.lbTime);
        lbNote = (TextView)findViewById(R.id.lbNote);
    }

    public void setMilestone(Milestone milestone){
        this.milestone = milestone;

        // Known types each have their own timeline icon, and any other type value falls back to
        // the generic icon.
        switch (milestone.type){
            case Milestone.TYPE_PROJECT:
                vIcon.setBackgroundResource(R.drawable.icon_timeline_project);
                break;
            case Milestone.TYPE_MONEY:
                vIcon.setBackgroundResource(R.drawable.icon_timeline_money);
                break;
            case Milestone.TYPE_DATA:
                vIcon.setBackgroundResource(R.drawable.icon_timeline_data);
                break;
            case Milestone.TYPE_MEMBER:
                vIcon.setBackgroundResource(R.drawable.icon_timeline_member);
                break;
            default:
                vIcon.setBackgroundResource(R.drawable.icon_timeline_other);
                break;
        }

        // The milestone time is read as milliseconds since the epoch, and a null event shows empty
        // text.
        lbTime.setText(dateFormat.format(new Date(milestone.time)));
        lbNote.setText(milestone.event == null ? "" : milestone.event);
    }

    /**
     * Shows the connector line when true and removes it from layout when false.
     */
    public void setConnectLineVisibilty(boolean visibilty){
        vConnectLine.setVisibility(visibilty ? VISIBLE : GONE);
    }

}
