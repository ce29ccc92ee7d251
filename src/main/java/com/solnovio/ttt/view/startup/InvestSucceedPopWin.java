/*
 * Shows a full-screen confirmation after an investment, with the title and close button hidden.
 * Two buttons share the startup through WeChat, one to a chat session and one to the timeline.
 * Both share listeners read the startup field at click time, so setStartup has to be called before
 * the user can press them. btnFinish gets no listener here and stays public, like the two share
 * buttons.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.BaseFullScreenWindow;

public class InvestSucceedPopWin extends BaseFullScreenWindow {
    public View btnFinish;
    public View btnShareToFriend;
    public View btnShareToTimeline;

    private Startup startup;

    public InvestSucceedPopWin(Context ctx) {
        super(ctx);
    }

    @Override
    protected View buildContentView() {
        setTitleVisibility(View.GONE);
        setBtnCloseVisibility(View.GONE);
        ViewGroup mContentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.invest_succeed_pop_win, null);

        btnFinish = (View) mContentView.findViewById(R.id.btnFinished);
        btnShareToFriend = (View) mContentView.findViewById(R.id.btnShareToFriend);
        btnShareToTimeline = (View) mContentView.findViewById(R.id.btnShareToTimeline);

        btnShareToFriend.setOnClickListener(onClickBtnShareToFriend);
        btnShareToTimeline.setOnClickListener(onClickBtnShareToTimeline);

        // The shared touch styling goes on the two share buttons only, not on btnFinish.
        ViewUtils.onTouchStyleHelper(btnShareToFriend);
        ViewUtils.onTouchStyleHelper(btnShareToTimeline);
        return mContentView;
    }

    public Startup getStartup() {
        return startup;
    }

    public void setStartup(Startup startup) {
        this.startup = startup;
    }

    View.OnClickListener onClickBtnShareToFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The description is the startup name, a space, then its concept, with a null concept
            // treated as empty.
            String desc = new StringBuilder().append(startup.name).append(" ").append(startup.concept == null ? "" : startup.concept).toString();
            WeChatService.getInstance().shareStartupInfo(getContext(), startup, WeChatService.SHARE_TYPE_SESSION, "［投资推荐］我刚投资了" + startup.name + "，项目靠谱，推荐一下。", desc);
        }
    };
    View.OnClickListener onClickBtnShareToTimeline = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timeline share sends the same title as the chat share, but an empty description.
            WeChatService.getInstance().shareStartupInfo(getContext(), startup, WeChatService.SHARE_TYPE_TIMELINE, "［投资推荐］我刚投资了" + startup.name + "，项目靠谱，推荐一下。", "");
        }
    };
}
