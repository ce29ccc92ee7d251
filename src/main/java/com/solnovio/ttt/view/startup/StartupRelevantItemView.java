/*
 * Binds one related startup into a clickable row with a logo, name, concept line, an HTML tag line
 * and a relation badge. init inflates the layout, caches the child views and installs a click
 * handler that either starts login or opens the detail screen. That handler uses the startup
 * passed to the most recent setStartup call, so setStartup must run before the row is clicked.
 * setStartup skips reloading the logo when the URL is unchanged, which helps when the same view is
 * bound repeatedly.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupStatistic;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Properties;

public class StartupRelevantItemView extends FrameLayout {

    private View panelContent;
    private ImageView imgLogo;
    private TextView lbName;
    private TextView lbIntro;
    private TextView lbTags;
    private View vRelation;
    private View vFooterLine;

    public StartupRelevantItemView(Context context) {
        super(context);
        init();
    }

    public StartupRelevantItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupRelevantItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor calls this, so every instance inflates its layout into this frame and looks
     * up its children once.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_relevant_list_item_view, this);

        panelContent = findViewById(R.id.panelContent);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        lbName = (TextView) findViewById(R.id.lbName);
        lbIntro = (TextView) findViewById(R.id.lbIntro);
        lbTags = (TextView) findViewById(R.id.lbTags);
        vRelation = findViewById(R.id.vRelation);
        vFooterLine = findViewById(R.id.vFooterLine);

        // Users who are not authenticated are sent to login. Otherwise the startup stored by
        // setStartup is opened, with a fixed "from" property that tells the detail screen where
        // the tap came from. A row that has never been bound has a null startup, and reading
        // stt.id would then fail.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AccountService.getInstance().isAuthed()){
                    LoginFragment.startLogin(getContext());
                }else{
                    Startup stt = StartupRelevantItemView.this.startup;
                    Properties statProperties = new Properties();
                    statProperties.put("from", "相关项目");
                    StartupDetailActivity.showStartup(getContext(), stt.id, stt,statProperties);
                }
            }
        });

        setFocusable(true);
        setClickable(true);
    }

    public Startup startup;
    /**
     * Holds the logo URL last handed to the image loader, so rebinding the same startup can skip
     * the reload.
     */
    private String mLogoUrl;

    public void setStartup(Startup startup) {
        this.startup = startup;
        String logoUrl = startup.logo;
        // The logo is reloaded only when the URL differs. A null logo leaves mLogoUrl null, so it
        // is requested again on every bind.
        if (mLogoUrl == null || !mLogoUrl.equals(logoUrl)) {
            mLogoUrl = logoUrl;
            ImageLoader.getInstance().displayImage(MediaUtils.logom(logoUrl), imgLogo, logoDisplayOption);
        }
        // name must be non-null because it is trimmed. A null concept becomes an empty line.
        lbName.setText(startup.name.trim());
        lbIntro.setText(startup.concept == null ? "" : startup.concept);

        // Joins residence name, fund stage and stage with a gray " / " font tag, adding a
        // separator only after some text exists. For example, residence "X", no fund stage and
        // stage "Y" give "X<font...> / </font>Y", and a stage alone gives just "Y".
        StringBuilder sbTags = new StringBuilder();
        if (startup.residence != null)
            sbTags.append(startup.residence.name);
        if (startup.fundStage != null)
        {
            if(sbTags.length() > 0)
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            sbTags.append(startup.fundStage.desc);
        }
        if(startup.stage != null)
        {
            if(sbTags.length() > 0)
                sbTags.append("<font color=\"#c0c0c0\"> / </font>");
            sbTags.append(startup.stage.desc);
        }

        lbTags.setText(Html.fromHtml(sbTags.toString()));

        // The badge shows only when there is a degree and a non-empty relation. Degree 1 and
        // degree 2 each pick their own icon, and any other degree hides the badge again.
        if(startup.degree==null || startup.relation == null || startup.relation.length() == 0)
        {
            vRelation.setVisibility(View.GONE);
        }
        else
        {
            vRelation.setVisibility(View.VISIBLE);
            switch (startup.degree) {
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
        }
        AccountService acc = AccountService.getInstance();
        PreferService prefer = PreferService.getInstance();
        StartupStatistic stat = startup.statistic;
        prefer.hasStartupFollowed(startup.id);
        prefer.hasStartupIntroed(startup.id);
    }

    /**
     * Field initializers run before each constructor's init call, so these options exist before
     * setStartup can run. Loading, empty-URI and failed loads all show the same default head.
     * Bitmaps are cached in memory and on disk and drawn through CircleBitmapDisplayer with a
     * light gray color, and loading starts after a 200 ms delay.
     */
    DisplayImageOptions logoDisplayOption = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_default_head_loading)
            .showImageForEmptyUri(R.drawable.icon_default_head_loading)
            .showImageOnFail(R.drawable.icon_default_head_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true).displayer(new CircleBitmapDisplayer(1, Color.parseColor("#d0d0d0")))
            .delayBeforeLoading(200).build();
}
