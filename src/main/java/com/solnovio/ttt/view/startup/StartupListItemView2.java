/*
 * Renders one list row for either a plain startup or a record of a finished funding round, and
 * lets the user swipe the row's content left to hide that startup. setStartup and
 * setStartupSucceed fill every child view and keep at most one of the startup and succeed fields
 * set. The tap, follow and talk handlers read the startup from whichever field is set, change
 * local counts after success, and call resetData to bind again. dispatchTouchEvent turns a
 * leftward drag into a horizontal scroll of panelContent and, on release, starts a Scroller
 * animation. computeScroll runs that animation, and a scroll that ends at the screen width starts
 * the hide flow: a one-time confirmation, then a height-collapse animation that records the hide
 * and refreshes the adapter.
 */
package com.solnovio.ttt.view.startup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.incubator.IncubatorDetailActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupStatistic;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.model.StartupSucceedEvent;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 项目列表子项
 */
public class StartupListItemView2 extends FrameLayout {
    /**
     * Pixels per second, because getScrollVelocity measures over 1000 ms. A positive velocity
     * means the finger is moving right.
     */
    private static final int SNAP_VELOCITY = 600;
    /**
     * Adapter given by the most recent bind. resetData binds again with it, and the hide animation
     * calls notifyDataSetChanged on it.
     */
    public BaseAdapter adapter;

    /**
     * After any bind at most one of startup and succeed is non-null. setStartup clears succeed and
     * setStartupSucceed clears startup, and the click handlers use this to choose which Startup to
     * act on.
     */
    public Startup startup;
    public StartupSucceed succeed;

    private SimpleDateFormat createdTimeFormat = new SimpleDateFormat("MM-dd");

    private View panelBg;
    private View panelContent;
    /**
     * When false, dispatchTouchEvent passes every event straight to super and the swipe-to-hide
     * gesture is off.
     */
    private boolean isScrollHidden = true;

    private View lbHiddenNotif1;
    private View lbHiddenNotif2;
    private ImageView imgLogo;
    private TextView lbName;
    private TextView lbIntro;
    private TextView lbTags;
    private TextView lbRaiseInfo;
    private View vRelation;
    private View vFollower;
    private View panelFollower;
    private TextView lbFollowerCount;
    private View panelTalked;
    private View vTalked;
    private TextView lbTalkedCount;
    private ProgressBar pgsRaised;
    private View vRaiseLocked;
    private View vFooterLine;
    private View panelCreatedTime;
    private TextView lbCreatedTime;
    private View panelSucceed;
    private View panelTimeline1;
    private View panelTimeline2;
    private View panelTimeline3;
    private TextView lbTimelineTime1;
    private TextView lbTimelineTime2;
    private TextView lbTimelineTime3;
    private TextView lbTimelineEvent1;
    private TextView lbTimelineEvent2;
    private TextView lbTimelineEvent3;

    /**
     * Logo URL last sent to ImageLoader. A bind with the same URL, as resetData makes, skips a new
     * displayImage call. A null URL never matches, so it is sent again on each bind.
     */
    private String mLogoUrl;

    public StartupListItemView2(Context context) {
        super(context);
        init();
    }

    public StartupListItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this FrameLayout, so getChildAt(0) is the first view the layout
     * adds, which the hide animation resizes. Also sets up the swipe state: display width,
     * Scroller and a 20dp slop.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startups_list_item_view_2, this);
        panelBg = findViewById(R.id.panelBg);
        lbHiddenNotif1 = findViewById(R.id.lbHiddenNotif1);
        lbHiddenNotif2 = findViewById(R.id.lbHiddenNotif2);
        panelContent = findViewById(R.id.panelContent);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        lbName = (TextView) findViewById(R.id.lbName);

        lbIntro = (TextView) findViewById(R.id.lbIntro);
        lbTags = (TextView) findViewById(R.id.lbTags);

        lbRaiseInfo = (TextView) findViewById(R.id.lbRaiseInfo);
        vRelation = findViewById(R.id.vRelation);

        vFollower = findViewById(R.id.vFollower);
        panelFollower = findViewById(R.id.panelFollower);
        lbFollowerCount = (TextView) findViewById(R.id.lbFollowerCount);
        panelTalked = findViewById(R.id.panelTalked);
        vTalked = findViewById(R.id.vTalked);
        lbTalkedCount = (TextView) findViewById(R.id.lbTalkedCount);

        pgsRaised = (ProgressBar) findViewById(R.id.pgsRaised);
        vRaiseLocked = findViewById(R.id.vRaiseLocked);

        panelCreatedTime = findViewById(R.id.panelCreatedTime);
        lbCreatedTime = (TextView) findViewById(R.id.lbCreatedTime);

        panelSucceed = findViewById(R.id.panelSucceed);
        panelTimeline1 = findViewById(R.id.panelTimeLine1);
        panelTimeline2 = findViewById(R.id.panelTimeLine2);
        panelTimeline3 = findViewById(R.id.panelTimeLine3);

        lbTimelineTime1 = (TextView) findViewById(R.id.lbTimelineTime1);
        lbTimelineTime2 = (TextView) findViewById(R.id.lbTimelineTime2);
        lbTimelineTime3 = (TextView) findViewById(R.id.lbTimelineTime3);

        lbTimelineEvent1 = (TextView) findViewById(R.id.lbTimelineEvent1);
        lbTimelineEvent2 = (TextView) findViewById(R.id.lbTimelineEvent2);
        lbTimelineEvent3 = (TextView) findViewById(R.id.lbTimelineEvent3);

        vFooterLine = findViewById(R.id.vFooterLine);

        // Hidden by default. It appears only after showCreatedTime(View.VISIBLE) while a plain
        // startup is bound.
        panelCreatedTime.setVisibility(View.GONE);

        // Tapping the content requires login. Otherwise it opens a detail screen for the bound
        // startup, or for the startup inside the succeed record.
        findViewById(R.id.panelContentItem).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AccountService.getInstance().isAuthed()) {
                    LoginFragment.startLogin(getContext());
                    return;
                }

                Startup stt = null;
                if (startup != null && succeed == null) {
                    stt = startup;
                } else {
                    stt = succeed.startup;
                }

                // Only while the "new_hideStartup" config flag is true: it stores this startup's
                // id under "temp_hasViewStartup" and then sets the flag to false, so this happens
                // on the first qualifying tap only.
                if (stt != null && ConfigUtil.getBooleanConfig("new_hideStartup", false)) {
                    ConfigUtil.setConfig("temp_hasViewStartup", stt.id, false);
                    ConfigUtil.setConfig("new_hideStartup", false, true);
                }

                // Startups whose type equals Const.StartupType.Incubator open the incubator
                // screen. All other types, including a null type, open the startup screen.
                if (stt.type != null && stt.type.equals(Const.StartupType.Incubator)) {
                    IncubatorDetailActivity.showIncubator(getContext(), stt.id, stt);
                } else {
                    StartupDetailActivity.showStartup(getContext(), stt.id, stt);
                }
            }
        });

        panelFollower.setOnClickListener(onClickPanelFollower);

        panelTalked.setOnClickListener(onClickPanelTalked);

        setFocusable(true);
        setClickable(true);
        // Display width in pixels. A swipe whose scroll offset reaches this value counts as
        // hidden, and half of it is the snap threshold on release.
        screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        scroller = new Scroller(getContext());
        mTouchSlop = ViewUtils.dp2px(20);
    }

    /**
     * Shows the date only when a plain startup is bound. With a succeed record, startup is null,
     * so the panel is set to GONE even if VISIBLE was asked.
     */
    public void showCreatedTime(int visibility) {
        if (visibility == View.VISIBLE && startup != null) {
            panelCreatedTime.setVisibility(View.VISIBLE);
            setCreatedTime(startup.createdAt);
        } else {
            panelCreatedTime.setVisibility(View.GONE);
        }
    }

    /**
     * The date is compared with the year included, so an entry from today shows "今天" instead of
     * the date.
     */
    private void setCreatedTime(Long createdAt) {
        if (createdAt == null) {
            lbCreatedTime.setText("");
            return;
        }

        // Example: a createdAt from 5 March of last year formats as "03-05". Its yyyy-MM-dd string
        // differs from today's, so "03-05" is shown rather than the today label.
        String strCreatedAt = createdTimeFormat.format(createdAt);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strToday = dayFormat.format(System.currentTimeMillis());
        if (strToday.equals(dayFormat.format(createdAt))) {
            lbCreatedTime.setText("今天");
        } else {
            lbCreatedTime.setText(strCreatedAt);
        }
    }

    /**
     * Every state (loading, empty URI, failure) uses the same placeholder. Loaded logos are cached
     * in memory and on disk, drawn through CircleBitmapDisplayer, and fetched after a 200 ms
     * delay.
     */
    DisplayImageOptions logoDisplayOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_default_head_loading)
            .showImageForEmptyUri(R.drawable.icon_default_head_loading)
            .showImageOnFail(R.drawable.icon_default_head_loading)
            .cacheInMemory(true).cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#d0d0d0")))
            .delayBeforeLoading(200)
            .build();

    /**
     * Binds a plain startup. Because views are reused for other rows, every child it touches is
     * set explicitly in both branches, and the succeed-only panel is hidden.
     */
    public void setStartup(BaseAdapter adapter, final Startup startup) {
        this.adapter = adapter;
        this.startup = startup;
        this.succeed = null;

        panelSucceed.setVisibility(View.GONE);

        pgsRaised.setVisibility(View.VISIBLE);
        vFooterLine.setVisibility(View.GONE);

        String logoUrl = startup.logo;
        if (mLogoUrl == null || !mLogoUrl.equals(logoUrl)) {
            mLogoUrl = logoUrl;
            ImageLoader.getInstance()
                    .displayImage(MediaUtils.logom(logoUrl), imgLogo, logoDisplayOption);
        }

        lbName.setText(startup.name);
        lbIntro.setText(startup.concept == null ? "" : startup.concept);

        // Tags are built as HTML from residence name, fund stage and stage, with a grey " / " only
        // between parts that are present. Example: residence and stage set, fundStage null gives
        // "residence / stage".
        StringBuilder sbTags = new StringBuilder();

        if (startup.residence != null) {
            sbTags.append(startup.residence.name);
        }

        if (startup.fundStage != null) {
            if (sbTags.length() > 0) {
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            }
            sbTags.append(startup.fundStage.desc);
        }

        if (startup.stage != null) {
            if (sbTags.length() > 0) {
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            }
            sbTags.append(startup.stage.desc);
        }

        lbTags.setText(Html.fromHtml(sbTags.toString()));

        // The date is refreshed only if the panel is already visible. showCreatedTime and
        // setStartup can be called in either order and the date still ends up current.
        if (panelCreatedTime.getVisibility() == View.VISIBLE && startup.createdAt != null) {
            setCreatedTime(startup.createdAt);
        }

        // The relation badge needs both a degree and a non-empty relation string. Degree 1 and
        // degree 2 choose different drawables, and any other degree hides the badge.
        if (startup.degree != null && startup.relation != null && startup.relation.length() != 0) {
            vRelation.setVisibility(View.VISIBLE);
            switch (startup.degree.intValue()) {
                case 1:
                    vRelation.setBackgroundResource(R.drawable.icon_ydrm_150413);
                    break;
                case 2:
                    vRelation.setBackgroundResource(R.drawable.icon_edrm_150413);
                    break;
                default:
                    vRelation.setVisibility(View.GONE);
                    break;
            }
        } else {
            vRelation.setVisibility(View.GONE);
        }

        AccountService acntSrv = AccountService.getInstance();
        PreferService prefSrv = PreferService.getInstance();

        // 根据 raising 和 pfund 属性 展示不同的融资信息
        if (startup.raising == null) {
            pgsRaised.setVisibility(View.GONE);
            vFooterLine.setVisibility(View.VISIBLE);

            // A signed-out user (me is null) counts as level 0. Example: pfund 1 with no account
            // gives 0 < 1, so the lock icon and the investors-only text show. pfund 2 shows the
            // institution-only text. A level at or above pfund clears the text.
            int myLevel = acntSrv.me == null ? 0 : acntSrv.me.level;

            if (myLevel < startup.pfund) {
                vRaiseLocked.setVisibility(View.VISIBLE);

                if (startup.pfund == 2) {
                    lbRaiseInfo.setText("仅机构投资者可见");
                } else {
                    lbRaiseInfo.setText("仅投资人可见");
                }
            } else {
                vRaiseLocked.setVisibility(View.GONE);
                lbRaiseInfo.setText("");
            }
        } else {
            pgsRaised.setVisibility(View.VISIBLE);
            vFooterLine.setVisibility(View.GONE);
            vRaiseLocked.setVisibility(View.GONE);

            // The float cast keeps the fraction before scaling. Example: raised 300000 of amount
            // 1000000 gives 0.3 * 100 = 30. The int cast truncates, so 0.5% becomes 0.
            int progress = (int) (((float) startup.raising.raised / startup.raising.amount) * 100);

            StringBuilder sb = new StringBuilder();
            // Shows amounts in units of 10,000 with at most one decimal. Example: 1234567 / 10000
            // = 123.4567, shown as "123.5万".
            DecimalFormat df = new DecimalFormat("#.#万");

            // A progress of 0 (nothing raised, or less than 1%) drops the bar and the raised part
            // and shows the footer line instead. The target amount is always appended.
            if (progress > 0) {
                pgsRaised.setProgress(progress);
                sb.append("已融" + df.format(startup.raising.raised / 10000f));
                sb.append("<font color=\"#c0c0c0\"> / </font>");
            } else {
                pgsRaised.setVisibility(View.GONE);
                vFooterLine.setVisibility(View.VISIBLE);
            }
            sb.append("融资" + df.format(startup.raising.amount / 10000f));

            lbRaiseInfo.setText(Html.fromHtml(sb.toString()));
        }

        // Counts fall back to 0 when the statistic or the field is null. The orange highlight
        // comes from PreferService's local follow state, not from the count.
        StartupStatistic sta = startup.statistic;
        lbFollowerCount.setText(String.valueOf(sta != null && sta.follower != null ? sta.follower : 0));
        {
            boolean hasFollowed = prefSrv.hasStartupFollowed(startup.id);
            vFollower.setSelected(hasFollowed);
            lbFollowerCount.setTextColor(hasFollowed ? Color.parseColor("#f07000") : getResources().getColor(R.color.text_light));
        }


        lbTalkedCount.setText(String.valueOf(sta != null && sta.intro != null ? sta.intro : 0));
        {
            boolean hasTalked = prefSrv.hasStartupIntroed(startup.id);
            vTalked.setSelected(hasTalked);
            lbTalkedCount.setTextColor(hasTalked ? Color.parseColor("#f07000") : getResources().getColor(R.color.text_light));
        }
    }

    /**
     * Same binding as setStartup but for succeed.startup. The raise area becomes the success
     * amount, the progress bar and lock are hidden, the created-time panel is left as it was, and
     * up to three timeline events are filled in.
     */
    public void setStartupSucceed(BaseAdapter adapter, StartupSucceed succeed) {
        this.adapter = adapter;
        this.succeed = succeed;
        this.startup = null;

        panelSucceed.setVisibility(View.VISIBLE);

        pgsRaised.setVisibility(View.GONE);
        vFooterLine.setVisibility(View.VISIBLE);
        vRaiseLocked.setVisibility(View.GONE);

        Startup sStartup = succeed.startup;

        String logoUrl = sStartup.logo;
        if (mLogoUrl == null || !mLogoUrl.equals(logoUrl)) {
            mLogoUrl = logoUrl;
            ImageLoader.getInstance()
                    .displayImage(MediaUtils.logom(logoUrl), imgLogo, logoDisplayOption);
        }

        lbName.setText(sStartup.name);
        lbIntro.setText(sStartup.concept == null ? "" : sStartup.concept);

        StringBuilder sbTags = new StringBuilder();

        if (sStartup.residence != null) {
            sbTags.append(sStartup.residence.name);
        }

        if (sStartup.fundStage != null) {
            if (sbTags.length() > 0) {
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            }
            sbTags.append(sStartup.fundStage.desc);
        }

        if (sStartup.stage != null) {
            if (sbTags.length() > 0) {
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            }
            sbTags.append(sStartup.stage.desc);
        }

        lbTags.setText(Html.fromHtml(sbTags.toString()));

        if (sStartup.degree != null && sStartup.relation != null && sStartup.relation.length() != 0) {
            vRelation.setVisibility(View.VISIBLE);
            switch (sStartup.degree.intValue()) {
                case 1:
                    vRelation.setBackgroundResource(R.drawable.icon_ydrm_150413);
                    break;
                case 2:
                    vRelation.setBackgroundResource(R.drawable.icon_edrm_150413);
                    break;
                default:
                    vRelation.setVisibility(View.GONE);
                    break;
            }
        } else {
            vRelation.setVisibility(View.GONE);
        }

        AccountService.getInstance();
        PreferService prefSrv = PreferService.getInstance();

        //succeed
        DecimalFormat df = new DecimalFormat("融资成功#.#万");
        // Example: amount 2500000 gives 250, formatted as "融资成功250万" and wrapped in orange font
        // with a space on each side.
        String successInfo = "<font color=\"#f07000\"> " + df.format(succeed.amount / 10000f) + " </font>";
        lbRaiseInfo.setText(Html.fromHtml(successInfo));

        StartupStatistic sta = sStartup.statistic;
        lbFollowerCount.setText(String.valueOf(sta != null && sta.follower != null ? sta.follower : 0));
        {
            boolean hasFollowed = prefSrv.hasStartupFollowed(sStartup.id);
            vFollower.setSelected(hasFollowed);
            lbFollowerCount.setTextColor(hasFollowed ? Color.parseColor("#f07000") : getResources().getColor(R.color.text_light));
        }

        lbTalkedCount.setText(String.valueOf(sta != null && sta.intro != null ? sta.intro : 0));
        {
            boolean hasTalked = prefSrv.hasStartupIntroed(sStartup.id);
            vTalked.setSelected(hasTalked);
            lbTalkedCount.setTextColor(hasTalked ? Color.parseColor("#f07000") : getResources().getColor(R.color.text_light));
        }

        // Only the first three events, in list order, are shown, and later ones are ignored. Each
        // time is read as epoch milliseconds. Example: two events show slots 1 and 2 and hide slot
        // 3.
        List<StartupSucceedEvent> events = succeed.events;
        if (events.size() >= 1) {
            panelTimeline1.setVisibility(View.VISIBLE);
            lbTimelineTime1.setText((new SimpleDateFormat("MM月dd日").format(new Date(events.get(0).time))));
            lbTimelineEvent1.setText(events.get(0).event);
        } else {
            panelTimeline1.setVisibility(View.GONE);
        }
        if (events.size() >= 2) {
            panelTimeline2.setVisibility(View.VISIBLE);
            lbTimelineTime2.setText((new SimpleDateFormat("MM月dd日").format(new Date(events.get(1).time))));
            lbTimelineEvent2.setText(events.get(1).event);
        } else {
            panelTimeline2.setVisibility(View.GONE);
        }
        if (events.size() >= 3) {
            panelTimeline3.setVisibility(View.VISIBLE);
            lbTimelineTime3.setText((new SimpleDateFormat("MM月dd日").format(new Date(events.get(2).time))));
            lbTimelineEvent3.setText(events.get(2).event);
        } else {
            panelTimeline3.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the talk flow for the bound startup. The callback adds 1 to the local intro count,
     * when one exists, and binds again so the count and highlight update. The analytics event is
     * sent right after startTalk is called.
     */
    View.OnClickListener onClickPanelTalked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!AccountService.getInstance().isAuthed()) {
                LoginFragment.startLogin(getContext());
                return;
            }
            Startup stt = null;
            if (startup != null && succeed == null) {
                stt = startup;
            } else {
                stt = succeed.startup;
            }
            final Startup finalStt = stt;
            TalkSendView.startTalk(getContext(), stt, panelTalked, new Runnable() {
                @Override
                public void run() {
                    if (finalStt.statistic != null && finalStt.statistic.intro != null) {
                        finalStt.statistic.intro = finalStt.statistic.intro + 1;
                    }
                    resetData();
                }
            });
            StatUtils.trackCustomKVEvent(getContext(), "event_click", "component", "列表项目-项目-约谈");
        }
    };

    /**
     * Toggles follow based on PreferService's current state. On success it changes the local
     * follower count by 1 and binds again. resetData then recomputes the highlight from
     * PreferService. Analytics is sent only when following.
     */
    View.OnClickListener onClickPanelFollower = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AccountService.getInstance().isAuthed()) {
                LoginFragment.startLogin(getContext());
                return;
            }
            Startup stt = null;
            if (startup != null && succeed == null) {
                stt = startup;
            } else {
                stt = succeed.startup;
            }
            final Startup finalStt = stt;
            PreferService prefSrv = PreferService.getInstance();
            if (prefSrv.hasStartupFollowed(stt.id)) {
                FollowService.getInstance().deleteFollow(getContext(),
                        Const.EntityType.Startup, stt.id, true,
                        new UiSafeHttpJsonResponseHandler(getContext()) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {
                                vFollower.setSelected(false);
                                lbFollowerCount.setSelected(false);
                                if (finalStt.statistic != null && finalStt.statistic.follower != null) {
                                    finalStt.statistic.follower = finalStt.statistic.follower - 1;
                                }
                                resetData();
                                return false;
                            }
                        });
            } else {
                FollowService.getInstance().follow(getContext(),
                        Const.EntityType.Startup, stt.id, stt.name, true,
                        new UiSafeHttpJsonResponseHandler(getContext()) {
                            @Override
                            public boolean onSuccessJson(JsonElement response) {
                                vFollower.setSelected(true);
                                lbFollowerCount.setSelected(true);
                                if (finalStt.statistic != null && finalStt.statistic.follower != null) {
                                    finalStt.statistic.follower = finalStt.statistic.follower + 1;
                                }
                                resetData();
                                return false;
                            }
                        });
                StatUtils.trackCustomKVEvent(getContext(), "event_click", "component", "项目列表-项目-关注");
            }
        }
    };

    /**
     * Binds again from the stored model objects. startup is checked first, matching the rule that
     * only one of the two is set.
     */
    private void resetData() {
        if (startup != null) {
            setStartup(adapter, startup);
        } else if (succeed != null) {
            setStartupSucceed(adapter, succeed);
        }
    }

    public void setScrollHidden(boolean enable) {
        isScrollHidden = enable;
    }

    /**
     * Drives both the snap-back and the fling-out animations of panelContent. computeScroll reads
     * its position each frame.
     */
    private Scroller scroller;
    private int screenWidth;

    /**
     * Each frame while the Scroller runs, this moves panelContent, updates the hint, and asks for
     * another frame. Only a finished scroll at or past screenWidth, which scrollOutByLeft
     * produces, triggers the hide. scrollToOrig ends at 0.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            panelContent.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            computePanelHidden();

            postInvalidate();

            if (scroller.isFinished()) {
                if (panelContent.getScrollX() >= screenWidth) {
                    hiddenStartup();
                }
            }
        }
    }

    /**
     * A signed-out user is sent to login, and the row snaps back. A succeed record (startup null)
     * cannot be hidden. The "shown" config flag is set before the dialog opens, so later hides
     * skip the confirmation even if this one is cancelled.
     */
    private void hiddenStartup() {
        if (!AccountService.getInstance().isAuthed()) {
            LoginFragment.startLogin(getContext());
            scrollToOrig();
            return;
        }

        if (startup == null || adapter == null) {
            scrollToOrig();
        } else {
            boolean hasHideStartup = ConfigUtil.getBooleanConfig("bHasShowNotifHiddenStartup", false);
            if (!hasHideStartup) {
                ConfigUtil.setConfig("bHasShowNotifHiddenStartup", true, true);
                new DialogConfirm(getContext())
                        .show(null,
                                "确认要隐藏“" + startup.name + "”吗？隐藏后该项目将不再出现在你的项目列表",
                                "隐藏", new DialogConfirm.OnClickListener() {
                                    @Override
                                    public boolean onClick(AlertDialog dialog) {
                                        hiddenStartupOnAnimation();
                                        return false;
                                    }
                                }, "取消", new DialogConfirm.OnClickListener() {
                                    @Override
                                    public boolean onClick(AlertDialog dialog) {
                                        scrollToOrig();
                                        return false;
                                    }
                                }, true);
            } else {
                hiddenStartupOnAnimation();
            }
        }
    }

    /**
     * Shrinks child 0's height from the current height to 0 over 300 ms and fades it in step.
     * Example: orgHeight 200 at height 50 gives alpha 0.25. At the end it records the hide,
     * refreshes the adapter, and restores alpha, WRAP_CONTENT height and scroll, so the reused
     * view looks normal again.
     */
    private void hiddenStartupOnAnimation() {
        final int orgHeight = getHeight();
        ValueAnimator va = ValueAnimator.ofInt(getHeight(), 0);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                Log.d("//", ">>>>>>>>>> height:" + height);
                getChildAt(0).getLayoutParams().height = height;
                getChildAt(0).setAlpha((float) height / orgHeight);
                requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                PreferService.getInstance().hideStartup(getContext(), startup.id);
                adapter.notifyDataSetChanged();

                getChildAt(0).setAlpha((float) 1.0);
                getChildAt(0).getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                panelContent.scrollTo(0, 0);

                StatUtils.trackCustomKVEvent(getContext(), "hidden_startup", "startup_info", startup);
            }
        });
        va.start();
    }

    /**
     * Below 100dp of scroll, the first hint fades in with alpha x / threshold. Example: if 100dp
     * is 300px, x = 150 gives alpha 0.5. Past the threshold the second hint replaces it at full
     * opacity.
     */
    public void computePanelHidden() {
        final int x = panelContent.getScrollX();
        final int showAnimPox = ViewUtils.dp2px(100);
        if (x < showAnimPox) {
            lbHiddenNotif1.setVisibility(View.VISIBLE);
            lbHiddenNotif2.setVisibility(View.GONE);
            lbHiddenNotif1.setAlpha(((float) x) / showAnimPox);
        } else {
            lbHiddenNotif1.setVisibility(View.GONE);
            lbHiddenNotif2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Obtained on the first DOWN or MOVE of a gesture and recycled on UP after a slide.
     */
    private VelocityTracker velocityTracker;

    /**
     * During a slide this view consumes the event and asks its ancestors not to intercept, so the
     * list cannot take over the horizontal drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (isSlide) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * During a slide this returns true so children stop getting the real events. Super receives
     * only an ACTION_CANCEL copy of the event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (isSlide) {
            MotionEvent event = MotionEvent.obtainNoHistory(ev);
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.onInterceptTouchEvent(event);
        } else {
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    /**
     * Set once a gesture is judged horizontal, and cleared on the UP that ends it.
     */
    private boolean isSlide = false;
    private int mTouchSlop;

    /**
     * Runs the swipe state machine before normal dispatch. DOWN records the start point, MOVE
     * classifies the gesture once and then scrolls, and UP picks an animation. Every path except a
     * sliding MOVE and a DOWN during an animation ends in super.dispatchTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean b = false;
        if (!isScrollHidden) {
            b = super.dispatchTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    addVelocityTracker(event);
                    // While an animation is still running, returning false for DOWN means the rest
                    // of this gesture is not delivered to this view.
                    if (scroller.isFinished()) {
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        isHasDetecd = false;
                    } else {
                        return b;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    addVelocityTracker(event);
                    if (!isSlide) {
                        if (!isHasDetecd) {
                            // Movement to the right of the start point is skipped, so only a
                            // leftward drag can start a swipe.
                            if (downX - event.getX() < 0) {
                                break;
                            }
                            // The decision is made once, when velocity, horizontal distance or
                            // vertical distance passes its threshold. Example with slop 20: dx
                            // -30, dy 10 is a slide. dx -10, dy 25 is not, and isHasDetecd stops
                            // any later check in this gesture.
                            boolean dec = (getScrollVelocity() > SNAP_VELOCITY);
                            dec = dec || Math.abs(event.getX() - downX) > mTouchSlop;
                            dec = dec || Math.abs(event.getY() - downY) > mTouchSlop;
                            if (dec) {
                                isHasDetecd = true;
                                isSlide = (getScrollVelocity() > SNAP_VELOCITY)
                                        || (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY));
                                if (isSlide) {
                                    // Resetting the origin makes the scroll start from the
                                    // detection point, so the content does not jump by the slop
                                    // distance.
                                    downX = (int) event.getX();
                                    downY = (int) event.getY();
                                }
                            }
                        }
                        break;
                    }

                    // Content follows the finger: a 12px move left gives deltaX 12 and scrolls
                    // panelContent 12px further left.
                    int deltaX = (int) (downX - event.getX());
                    downX = (int) event.getX();
                    panelContent.scrollBy(deltaX, 0);
                    computePanelHidden();
                    // The event still goes to children, which onInterceptTouchEvent turns into a
                    // cancel. Returning true keeps the gesture with this view.
                    super.dispatchTouchEvent(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A fast rightward release snaps back and a fast leftward release flings out.
                    // Otherwise the distance decides. Example with screenWidth 1080: a slow
                    // release at scroll 600 (>= 540) flings out, and one at 300 snaps back.
                    if (isSlide) {
                        int velocityX = getScrollVelocity();
                        if (velocityX > SNAP_VELOCITY) {
                            scrollToOrig();
                        } else if (velocityX < -SNAP_VELOCITY) {
                            scrollOutByLeft();
                        } else {
                            scrollByDistanceX();
                        }
                        recycleVelocityTracker();
                        isSlide = false;
                    }
                    break;
            }
            b = super.dispatchTouchEvent(event);
        }

        return b;
    }

    /**
     * Animates from the current scroll back to 0 over 300 ms. postInvalidate starts the
     * computeScroll loop.
     */
    private void scrollToOrig() {
        scroller.startScroll(panelContent.getScrollX(), 0, -panelContent.getScrollX(), 0, 300);
        postInvalidate();
    }

    /**
     * Ends exactly at screenWidth, which computeScroll's >= check treats as hidden.
     */
    private void scrollOutByLeft() {
        int delta = screenWidth - panelContent.getScrollX();
        scroller.startScroll(panelContent.getScrollX(), 0, delta, 0, 300);
        postInvalidate();
    }

    /**
     * Chooses the end state by whether the content has scrolled at least half the screen width.
     */
    private void scrollByDistanceX() {
        if (panelContent.getScrollX() >= screenWidth / 2) {
            scrollOutByLeft();
        } else if (panelContent.getScrollX() <= screenWidth / 2) {
            scrollToOrig();
        } else {
            panelContent.scrollTo(0, 0);
        }
    }

    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Last reference point of the gesture. During a slide, downX moves with every MOVE so each
     * step scrolls only by the new delta.
     */
    private int downX;
    private int downY;
    /**
     * Set after the one-time classification, so a gesture judged vertical never turns into a
     * slide.
     */
    private boolean isHasDetecd = false;

    /**
     * Returns horizontal velocity in pixels per second. The tracker is always present when this is
     * called, because both callers run after addVelocityTracker in the same gesture.
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();
    }
}
