/*
 * Displays an investment-event topic as a card: the investor's round photo, name and note, the
 * startup's funding target and amount raised in units of 万, and a progress bar.
 * setTopicInvestEvent fills the card, or collapses it when the event lacks a startup, raising data
 * or user. Tapping the photo, name or note opens the investor, the talk button starts a
 * conversation with the investor, and the other button opens the startup. All of these require
 * login and do nothing before a topic is set.
 */
package com.solnovio.ttt.view.startup.topic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.model.topic.TopicInvestEvent;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.startup.TalkSendView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

public class StartupListItemTopicInvestView extends FrameLayout {

    private View btnTalk;
    private View btnViewStartup;
    private ImageView imgPhoto;
    private TextView lbName;
    private TextView lbNote;
    private TextView lbAmount;
    private TextView lbRaised;
    private ProgressBar pgsRaised;
    /**
     * Read by every click handler. It stays null until setTopicInvestEvent receives a non-null
     * topic after a successful inflate.
     */
    private TopicInvestEvent topicInvestEvent;

    public StartupListItemTopicInvestView(Context context) {
        super(context);
        init();
    }

    public StartupListItemTopicInvestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListItemTopicInvestView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // On OutOfMemoryError the card is hidden and no views are looked up, so the fields stay
        // null. Other exceptions are only logged.
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_topic_invest_view, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch(OutOfMemoryError oom) {
            setVisibility(View.GONE);
            oom.printStackTrace();
            return;
        }

        lbName = (TextView)findViewById(R.id.lbName);
        imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
        lbNote = (TextView)findViewById(R.id.lbNote);
        lbAmount = (TextView)findViewById(R.id.lbAmount);
        lbRaised = (TextView)findViewById(R.id.lbRaised);
        pgsRaised = (ProgressBar)findViewById(R.id.pgsRaised);
        btnTalk = findViewById(R.id.btnTalk);
        btnViewStartup = findViewById(R.id.btnViewStartup);

        ViewUtils.onTouchStyleHelper(imgPhoto);

        imgPhoto.setOnClickListener(onClickShowInvestor);
        lbName.setOnClickListener(onClickShowInvestor);
        lbNote.setOnClickListener(onClickShowInvestor);

        btnTalk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topicInvestEvent != null) {
                    if (!AccountService.getInstance().isAuthed()) {
                        LoginFragment.startLogin(getContext());
                    } else {
                        TalkSendView.startTalk(getContext(), topicInvestEvent.user, btnTalk, null);
                    }
                }
            }
        });

        btnViewStartup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (topicInvestEvent != null) {
                    if (!AccountService.getInstance().isAuthed()) {
                        LoginFragment.startLogin(getContext());
                    } else {
                        StartupDetailActivity.showStartup(getContext(), Long.valueOf(topicInvestEvent.startup.id), topicInvestEvent.startup);
                    }
                }
            }
        });
    }

    /**
     * Shared by the photo, name and note, so tapping any of them opens the investor's detail
     * screen.
     */
    View.OnClickListener onClickShowInvestor = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (topicInvestEvent != null) {
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(getContext());
                } else {
                    InvestorDetailActivity.showUser(getContext(), topicInvestEvent.user.id, topicInvestEvent.user);
                }
            }
        }
    };

    public void setTopicInvestEvent(TopicInvestEvent topic) {
        // A null lbName means init returned early after an inflate failure, so nothing is set.
        if (topic != null && lbName != null) {
            this.topicInvestEvent = topic;
            if (topic == null || topic.startup == null || topic.startup.raising == null ||
                    topic.user == null) {
                // Missing data collapses the inflated root to zero height instead of hiding it,
                // and the topic is still stored.
                View v = getChildAt(0);
                ViewGroup.LayoutParams s = v.getLayoutParams();
                s.height = 0;
                return;
            }
            // Restores the wrapped height so a view collapsed by an earlier incomplete event shows
            // again.
            getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ImageLoader.getInstance().displayImage(MediaUtils.logos(topic.user.photo), imgPhoto, ImageLoaderUtils.getUserPhotoCircleOptions());

            lbName.setText(topic.name == null ? "" : topic.name);
            lbNote.setText(topic.note == null ? "" : topic.note);

            Raising raising = topic.startup.raising;
            // Amounts are shown in ten-thousands with at most one decimal: 1,250,000 becomes
            // "125万" and 15,000 becomes "1.5万".
            lbAmount.setText(new DecimalFormat("#.#万").format(raising.amount / 10000f));
            lbRaised.setText(new DecimalFormat("#.#万").format(raising.raised / 10000f));
            // Float division gives the percent raised: 300,000 of 1,250,000 is 0.24, so the
            // progress is 24.
            pgsRaised.setProgress((int)(((float)raising.raised / raising.amount) * 100));
        }

    }
}
