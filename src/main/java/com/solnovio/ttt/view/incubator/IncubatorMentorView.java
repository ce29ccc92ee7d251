/*
 * Mentor section of a startup detail page. setStartup takes the startup's members with the Mentor
 * role and rebuilds one IncubatorMentor row per mentor inside a container, or hides the container
 * when there are none.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.incubator.IncubatorMentor;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

import java.util.List;

public class IncubatorMentorView extends FrameLayout implements IStartupDetailItem{

    private Startup startup;
    private LinearLayout panelMembersContainer;

    public IncubatorMentorView(Context context) {
        super(context);
        init();
    }

    public IncubatorMentorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorMentorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_mentor, this);
        panelMembersContainer= (LinearLayout) findViewById(R.id.panelMembersContainer);
    }


    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup= startup;
        List<Role> members = startup.getMembersByType(Const.RoleType.Mentor);
        // A null or empty mentor list hides the container without clearing it, so any old rows
        // stay attached but invisible.
        if (members == null || members.size() == 0) {
            panelMembersContainer.setVisibility(View.GONE);
        } else {
            panelMembersContainer.setVisibility(View.VISIBLE);
            // Old rows are removed before rebuilding, so repeated calls do not duplicate mentors.
            panelMembersContainer.removeAllViews();
            for(int i=0; i< members.size();i++){
                Role member = members.get(i);
                IncubatorMentor memberView;

                // If creating a row runs out of memory, the error is printed and only that mentor
                // is skipped; the other rows still show.
                try {
                    memberView = new IncubatorMentor(getContext());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    continue;
                }

                // The row is attached before setMember fills it with the mentor's data.
                panelMembersContainer.addView(memberView);
                memberView.setMember(member);
            }
        }
    }
}
