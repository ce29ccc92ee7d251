/*
 * Renders one row of a startup list, either for a plain Startup through setStartup or for a
 * StartupSucceed entry through setStartupSucceed, which wraps a startup with its own cover, amount
 * and timeline events. Each binder sets one of the startup and succeed fields and clears the
 * other, and that pair decides which Startup the row click, long click, follow, talk and share
 * handlers act on. The follow and talk handlers change the counts on the bound model object and
 * call resetData, which reruns the matching binder so the row repaints from that object and from
 * PreferService. Every handler first sends a user who is not authenticated to the login screen.
 */
package com.solnovio.ttt.view.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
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
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.common.ShareBottomPopWindow;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StartupListItemView extends FrameLayout {
    private ImageView imgCover;
    private ImageView imgLogo;
    private TextView lbIntro;
    private TextView lbName;
    private TextView lbFundStage;
    private TextView lbStartupStage;
    private TextView lbLocation;
    private TextView lbRaisingAmount;
    private TextView lbRaisingAmountDesc;
    private View spTitle1;
    private View spTitle2;
    private View vIconFundLocked;
    private TextView lbFundLocked;
    private View panelProgress;
    private ProgressBar pgsRaised;
    private View panelSucceed;
    private View panelStatisticSep;
    private View panelTimeline;
    private View panelTimeline1;
    private TextView lbTimelineTime1;
    private TextView lbTimelineEvent1;
    private View panelTimeline2;
    private TextView lbTimelineTime2;
    private TextView lbTimelineEvent2;
    private View panelTimeline3;
    private TextView lbTimelineTime3;
    private TextView lbTimelineEvent3;
    private View panelFollow;
    private View vIconFollow;
    private TextView lbFollowCount;
    private View panelTalk;
    private View vIconTalk;
    private TextView lbTalkCount;
    private View panelShare;
    private View vIconShare;
    private View vIconDegree;

    /**
     * Last cover URL handed to the image loader; compared on each bind so that rebinding this view
     * with the same cover does not reload the image.
     */
    private String mCoverUrl;

    /**
     * Kept so that hiding a startup from the long press can tell the list to redraw; both binders
     * overwrite it.
     */
    public BaseAdapter adapter;
    /**
     * Each binder sets one of startup and succeed and nulls the other; the handlers use startup
     * when it alone is set, otherwise succeed.startup.
     */
    public Startup startup;
    public StartupSucceed succeed;

    public StartupListItemView(Context context) {
        super(context);
        init();
    }

    public StartupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the row layout into this FrameLayout, caches every child view used by the binders,
     * then attaches the click handlers, so it must run before any binder or handler touches a view
     * field.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startups_list_item_view, this);

        imgCover = (ImageView)findViewById(R.id.imgCover);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        lbIntro = (TextView)findViewById(R.id.lbIntro);
        lbName = (TextView)findViewById(R.id.lbName);
        lbFundStage = (TextView)findViewById(R.id.lbFundStage);
        lbStartupStage = (TextView)findViewById(R.id.lbStartupStage);
        lbLocation = (TextView)findViewById(R.id.lbLocation);
        lbRaisingAmount = (TextView)findViewById(R.id.lbRaisingAmount);
        lbRaisingAmountDesc = (TextView)findViewById(R.id.lbRaisingAmountDesc);
        spTitle1 = findViewById(R.id.spTitle1);
        spTitle2 = findViewById(R.id.spTitle2);
        vIconFundLocked = findViewById(R.id.vIconFundLocked);
        lbFundLocked = (TextView)findViewById(R.id.lbFundLocked);
        panelProgress = findViewById(R.id.panelProgress);
        pgsRaised = (ProgressBar)findViewById(R.id.pgsRaised);

        panelSucceed = findViewById(R.id.panelSucceed);
        panelStatisticSep = findViewById(R.id.panelStatisticSep);
        panelTimeline = findViewById(R.id.panelTimeline);

        panelTimeline1 = findViewById(R.id.panelTimeLine1);
        panelTimeline2 = findViewById(R.id.panelTimeLine2);
        panelTimeline3 = findViewById(R.id.panelTimeLine3);
        lbTimelineTime1 = (TextView)findViewById(R.id.lbTimelineTime1);
        lbTimelineTime2 = (TextView)findViewById(R.id.lbTimelineTime2);
        lbTimelineTime3 = (TextView)findViewById(R.id.lbTimelineTime3);
        lbTimelineEvent1 = (TextView)findViewById(R.id.lbTimelineEvent1);
        lbTimelineEvent2 = (TextView)findViewById(R.id.lbTimelineEvent2);
        lbTimelineEvent3 = (TextView)findViewById(R.id.lbTimelineEvent3);

        panelFollow = findViewById(R.id.panelFollow);
        vIconFollow = findViewById(R.id.vIconFollow);
        lbFollowCount = (TextView)findViewById(R.id.lbFollowCount);

        panelTalk = findViewById(R.id.panelTalk);
        vIconTalk = findViewById(R.id.vIconTalk);
        lbTalkCount = (TextView)findViewById(R.id.lbTalkCount);

        panelShare = findViewById(R.id.panelShare);
        vIconShare = findViewById(R.id.vIconShare);

        vIconDegree = findViewById(R.id.vIconDegree);

        panelFollow.setOnClickListener(onClickPanelFollow);
        panelTalk.setOnClickListener(onClickPanelTalk);
        panelShare.setOnClickListener(onClickPanelShare);
        // A tap on the row outside the follow, talk and share panels opens the detail screen for
        // the bound startup.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AccountService.getInstance().isAuthed()){
                    LoginFragment.startLogin(getContext());
                    return;
                }

                // In plain mode the bound startup is used; in succeed mode the startup wrapped by
                // the succeed entry.
                final Startup _startup = startup != null && succeed == null ? startup : succeed.startup;
                // The config bookkeeping runs only in plain mode: when the new_hideStartup flag is
                // on, the opened startup's id is stored under temp_hasViewStartup and the flag is
                // switched off, so it happens once each time the flag is set.
                if(startup!=null){
                    if(ConfigUtil.getBooleanConfig("new_hideStartup", false)){
                        ConfigUtil.setConfig("temp_hasViewStartup", _startup.id, false);
                        ConfigUtil.setConfig("new_hideStartup", false, true);
                    }
                }

                StartupDetailActivity.showStartup(getContext(),_startup.id,_startup);
            }
        });
        setOnLongClickListener(onLongClickListener);
    }

    // long press offers to hide the startup from the list
    OnLongClickListener onLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The listener fields are initialized after super() returns and before the constructor
            // calls init(), so they already exist when init attaches them.
            if(!AccountService.getInstance().isAuthed()){
                LoginFragment.startLogin(getContext());
                return true;
            }

            // Only a plain startup with an adapter can be hidden; succeed rows and rows without an
            // adapter return false, so the long press is not consumed.
            if (startup != null&& adapter !=null) {
                // The confirm dialog asks whether to hide the startup, with hide and cancel
                // buttons.
                new DialogConfirm(getContext()).show(null, "是否隐藏项目？", "隐藏", new DialogConfirm.OnClickListener() {
                    @Override
                    public boolean onClick(AlertDialog dialog) {
                        // Confirming records the id in PreferService and notifies the adapter, so
                        // the list redraws its rows after the change.
                        PreferService.getInstance().hideStartup(getContext(), startup.id);
                        adapter.notifyDataSetChanged();

                        return false;
                    }
                }, "取消", null, true);

                return true;
            }
            return false;
        }
    };

    /**
     * Binds a plain startup: cover, logo, text, separators, the funding area, the follow and talk
     * counts and the degree badge. Visibilities are set on both sides of each condition because
     * this view can be rebound with different data.
     */
    public void setStartup(BaseAdapter adapter, Startup startup){
        this.adapter = adapter;

        this.startup = startup;
        succeed = null;

        String coverUrl = startup.getCoverUrl();
        // A null previous URL always loads; otherwise the cover is reloaded only when the URL
        // differs, including when the new one is null.
        boolean coverChanged = mCoverUrl == null || !mCoverUrl.equals(coverUrl);
        if (coverChanged) {
            mCoverUrl = coverUrl;
            ImageLoader.getInstance().displayImage(MediaUtils.picm(startup.getCoverUrl()), imgCover, ImageLoaderUtils.getCoverOptions());
        }
        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, logoDisplayOption);
        lbName.setText(startup.name);

        lbIntro.setText(startup.concept == null ? "" : startup.concept);

        lbFundStage.setText(startup.fundStage != null ? startup.fundStage.desc : "");
        // spTitle1 separates the fund stage from whatever follows it, and spTitle2 separates the
        // stage from the location. Example: a fund stage and a residence but no stage shows
        // spTitle1 and hides spTitle2.
        if(startup.fundStage != null && (startup.stage != null || startup.residence != null)){
            spTitle1.setVisibility(VISIBLE);
        }else{
            spTitle1.setVisibility(GONE);
        }

        if(startup.stage != null && startup.residence != null){
            spTitle2.setVisibility(VISIBLE);
        }else{
            spTitle2.setVisibility(GONE);
        }
        lbStartupStage.setText(startup.stage != null ? startup.stage.desc : "");
        lbLocation.setText(startup.residence != null ? startup.residence.name : "");

        // The succeed panel belongs only to succeed entries.
        panelSucceed.setVisibility(GONE);

        AccountService accountService = AccountService.getInstance();
        PreferService preferService = PreferService.getInstance();

        // Without a raising round, no amount or progress bar is shown; the only choice is whether
        // the locked notice appears.
        if(startup.raising == null){
            // A missing account counts as level 0, so every pfund above 0 locks the funding for
            // it; the notice shows when the user's level is below the startup's pfund.
            int myLevel = accountService.me == null ? 0 : accountService.me.level;
            if(myLevel < startup.pfund){
                vIconFundLocked.setVisibility(VISIBLE);
                lbFundLocked.setVisibility(VISIBLE);
                lbRaisingAmount.setVisibility(GONE);
                lbRaisingAmountDesc.setVisibility(GONE);
                panelProgress.setVisibility(GONE);
                panelStatisticSep.setVisibility(VISIBLE);
                // A pfund of 2 shows the notice that only institutional investors can see the
                // funding; any other locking value shows the notice for investors.
                if(startup.pfund == 2){
                    lbFundLocked.setText("机构投资可见");
                }else{
                    lbFundLocked.setText("投资人可见");
                }
            }else{
                vIconFundLocked.setVisibility(GONE);
                lbFundLocked.setVisibility(GONE);
                lbRaisingAmount.setVisibility(GONE);
                lbRaisingAmountDesc.setVisibility(GONE);
                panelProgress.setVisibility(GONE);
                panelStatisticSep.setVisibility(VISIBLE);
            }
        }else{
            vIconFundLocked.setVisibility(GONE);
            lbFundLocked.setVisibility(GONE);
            lbRaisingAmount.setVisibility(VISIBLE);
            lbRaisingAmountDesc.setVisibility(VISIBLE);

            // The float cast keeps the division from truncating to 0 before scaling. Example:
            // raised 250000 of amount 1000000 gives 0.25 * 100 = 25.
            int progress = (int)((float)startup.raising.raised / startup.raising.amount * 100);
            // A progress that truncates to 0 hides the bar and shows the separator in its place;
            // for example 5000 of 1000000 gives 0.5, which casts to 0.
            if(progress > 0){
                panelProgress.setVisibility(VISIBLE);
                panelStatisticSep.setVisibility(GONE);
                pgsRaised.setProgress(progress);
            }else{
                panelProgress.setVisibility(GONE);
                panelStatisticSep.setVisibility(VISIBLE);
            }

            // The amount is shown in units of ten thousand with at most one decimal. Example:
            // 1234567 / 10000 = 123.4567, which is shown as 123.5 followed by the ten-thousand
            // character.
            lbRaisingAmount.setText(new DecimalFormat("#.#万").format((float) startup.raising.amount / 10000));

        }

        // Missing statistics or counts show 0, while the selected state of each icon comes from
        // PreferService's record of this startup's id.
        StartupStatistic sta = startup.statistic;
        lbFollowCount.setText(String.valueOf(sta != null && sta.follower != null ? sta.follower : 0));
        vIconFollow.setSelected(preferService.hasStartupFollowed(startup.id));

        lbTalkCount.setText(String.valueOf(sta != null && sta.intro != null ? sta.intro : 0));
        vIconTalk.setSelected(preferService.hasStartupIntroed(startup.id));

        // The degree badge needs a degree and a non-empty relation string; degree 1 and degree 2
        // each pick their own icon, and any other degree hides the badge.
        if(startup.degree != null && startup.relation!=null && startup.relation.length() != 0) {
            vIconDegree.setVisibility(VISIBLE);
            switch (startup.degree) {
                case 1:
                    vIconDegree.setBackgroundResource(R.drawable.icon_ydrm);
                    break;
                case 2:
                    vIconDegree.setBackgroundResource(R.drawable.icon_edrm);
                    break;
                default:
                    vIconDegree.setVisibility(GONE);
                    break;
            }
        }else{
            vIconDegree.setVisibility(GONE);
        }
    }

    /**
     * Binds a succeed entry in the same way as setStartup, but takes the cover and the amount from
     * the succeed entry, shows its timeline and always hides the progress bar, the separator and
     * the locked notice.
     */
    public void setStartupSucceed(BaseAdapter adapter, StartupSucceed succeed){
        this.adapter = adapter;

        this.succeed = succeed;
        startup = null;

        // This local shadows the startup field, which was just set to null; everything below reads
        // the startup wrapped by the entry.
        Startup startup = succeed.startup;

        String coverUrl = succeed.cover;
        boolean coverChanged = mCoverUrl == null || !mCoverUrl.equals(coverUrl);
        if (coverChanged) {
            mCoverUrl = coverUrl;
            ImageLoader.getInstance().displayImage(MediaUtils.picm(coverUrl), imgCover, ImageLoaderUtils.getCoverOptions());
        }
        ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, logoDisplayOption);

        lbName.setText(startup.name);

        lbIntro.setText(startup.concept == null ? "" : startup.concept);

        lbFundStage.setText(startup.fundStage != null ? startup.fundStage.desc : "");
        if(startup.fundStage != null && (startup.stage != null || startup.residence != null)){
            spTitle1.setVisibility(VISIBLE);
        }else{
            spTitle1.setVisibility(GONE);
        }

        if(startup.stage != null && startup.residence != null){
            spTitle2.setVisibility(VISIBLE);
        }else{
            spTitle2.setVisibility(GONE);
        }
        lbStartupStage.setText(startup.stage != null ? startup.stage.desc : "");
        lbLocation.setText(startup.residence != null ? startup.residence.name : "");

        panelSucceed.setVisibility(VISIBLE);
        panelProgress.setVisibility(GONE);
        panelTimeline.setVisibility(VISIBLE);

        List<StartupSucceedEvent> events = succeed.events;
        // At most three events are shown, in list order, and any later ones are ignored; each slot
        // without an event is hidden. Example: two events fill slots 1 and 2 and hide slot 3.
        if(events.size() >= 1){
            panelTimeline1.setVisibility(VISIBLE);
            // The event time is passed to Date as milliseconds since the epoch and formatted as
            // month and day only.
            lbTimelineTime1.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(0).time)));
            lbTimelineEvent1.setText(events.get(0).event);
        }else{
            panelTimeline1.setVisibility(GONE);
        }
        if(events.size() >= 2){
            panelTimeline2.setVisibility(VISIBLE);
            lbTimelineTime2.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(1).time)));
            lbTimelineEvent2.setText(events.get(1).event);
        }else{
            panelTimeline2.setVisibility(GONE);
        }
        if(events.size() >= 3){
            panelTimeline3.setVisibility(VISIBLE);
            lbTimelineTime3.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(2).time)));
            lbTimelineEvent3.setText(events.get(2).event);
        }else{
            panelTimeline3.setVisibility(GONE);
        }

        panelStatisticSep.setVisibility(GONE);

        AccountService accountService = AccountService.getInstance();
        PreferService preferService = PreferService.getInstance();

        vIconFundLocked.setVisibility(GONE);
        lbFundLocked.setVisibility(GONE);
        lbRaisingAmount.setVisibility(VISIBLE);
        lbRaisingAmountDesc.setVisibility(VISIBLE);

        // The amount comes from the succeed entry rather than a raising round and uses the same
        // ten-thousand format as in setStartup.
        lbRaisingAmount.setText(new DecimalFormat("#.#万").format((float) succeed.amount / 10000));

        StartupStatistic sta = startup.statistic;
        lbFollowCount.setText(String.valueOf(sta != null && sta.follower != null ? sta.follower : 0));
        vIconFollow.setSelected(preferService.hasStartupFollowed(startup.id));

        lbTalkCount.setText(String.valueOf(sta != null && sta.intro != null ? sta.intro : 0));
        vIconTalk.setSelected(preferService.hasStartupIntroed(startup.id));

        if(startup.degree != null && startup.relation!=null && startup.relation.length() != 0) {
            vIconDegree.setVisibility(VISIBLE);
            switch (startup.degree) {
                case 1:
                    vIconDegree.setBackgroundResource(R.drawable.icon_ydrm);
                    break;
                case 2:
                    vIconDegree.setBackgroundResource(R.drawable.icon_edrm);
                    break;
                default:
                    vIconDegree.setVisibility(GONE);
                    break;
            }
        }else{
            vIconDegree.setVisibility(GONE);
        }

    }

    /**
     * Rebinds the view from whichever of startup or succeed is set, keeping the same adapter, so
     * counts changed on the model object show up at once; with neither set it does nothing.
     */
    private void resetData(){
        if(startup != null){
            setStartup(adapter,startup);
        }else if(succeed != null){
            setStartupSucceed(adapter,succeed);
        }
    }


    OnClickListener onClickPanelShare = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!AccountService.getInstance().isAuthed()){
                LoginFragment.startLogin(getContext());
                return;
            }

            // Shares the same startup the row click would open, anchored to the share panel.
            Startup _startup = startup != null && succeed == null ? startup : succeed.startup;
            ShareBottomPopWindow.shareStartup(getContext(),_startup,panelShare);
        }
    };

    OnClickListener onClickPanelTalk = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!AccountService.getInstance().isAuthed()){
                LoginFragment.startLogin(getContext());
                return;
            }

            final Startup _startup = startup != null && succeed == null ? startup : succeed.startup;
            // The Runnable passed to TalkSendView.startTalk adds 1 to the intro count of the bound
            // startup object when one exists and then repaints the row.
            TalkSendView.startTalk(getContext(), _startup, panelTalk, new Runnable() {
                @Override
                public void run() {
                    if(_startup.statistic != null && _startup.statistic.intro != null){
                        _startup.statistic.intro = _startup.statistic.intro + 1;
                    }
                    resetData();
                }
            });
        }
    };

    OnClickListener onClickPanelFollow = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!AccountService.getInstance().isAuthed()){
                LoginFragment.startLogin(getContext());
                return;
            }

            final Startup _startup = startup != null && succeed == null ? startup : succeed.startup;
            // Follow works as a toggle: PreferService's record decides between removing the follow
            // and adding one.
            if(PreferService.getInstance().hasStartupFollowed(_startup.id)){
                FollowService.getInstance().deleteFollow(getContext(), Const.EntityType.Startup, _startup.id, true, new UiSafeHttpJsonResponseHandler(getContext()) {
                    @Override
                    public boolean onSuccessJson(JsonElement response) {
                        // The follower count is changed on the shared model object only when a
                        // count exists, so a missing count still shows 0 after resetData.
                        if(_startup.statistic != null && _startup.statistic.follower != null){
                            _startup.statistic.follower = _startup.statistic.follower - 1;
                        }
                        resetData();
                        return false;
                    }
                });
            }else{
                FollowService.getInstance().follow(getContext(), Const.EntityType.Startup, _startup.id, _startup.name, true, new UiSafeHttpJsonResponseHandler(getContext()) {
                    @Override
                    public boolean onSuccessJson(JsonElement response) {
                        // The icon is marked at once, and resetData then sets it again from
                        // PreferService.hasStartupFollowed.
                        vIconFollow.setSelected(true);

                        if(_startup.statistic != null && _startup.statistic.follower != null){
                            _startup.statistic.follower = _startup.statistic.follower + 1;
                        }
                        resetData();
                        return false;
                    }
                });
            }

        }
    };

    /**
     * Logo options: the same default head image is shown while loading, for an empty URI and on
     * failure; images are cached in memory and on disk and drawn as a circle by
     * CircleBitmapDisplayer.
     */
    DisplayImageOptions logoDisplayOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_default_head_loading)
            .showImageForEmptyUri(R.drawable.icon_default_head_loading)
            .showImageOnFail(R.drawable.icon_default_head_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer())
            .build();

}
