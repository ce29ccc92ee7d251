/*
 * Implements one row of an incubator list: it shows a startup's logo, name, concept, free and
 * invest flags, and a " / "-joined list of residence names. setStartup binds the data and can be
 * called again on the same view. The logo is reloaded only when its URL changes. Tapping the
 * content area opens the detail screen for whichever startup is bound at that moment.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.incubator.IncubatorDetailActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IncubatorListItemView extends FrameLayout{
    private View panelContent;
    private ImageView imgLogo;
    private TextView lbName;
    private TextView lbIntro;
    private TextView lbAddrs;
    private View vFlagFree;
    private View vFlagInvest;
    public Startup startup;
    public BaseAdapter adapter;
    private View panelAddrsContainer;

    /**
     * The logo URL last sent to the image loader, used to skip redundant loads when a view is
     * rebound to the same startup.
     */
    private String mLogoUrl;

    public IncubatorListItemView(Context context) {
        super(context);
        init();
    }

    public IncubatorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_list_item_view, this);

        panelContent = findViewById(R.id.panelContent);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        lbName = (TextView)findViewById(R.id.lbName);
        lbIntro = (TextView)findViewById(R.id.lbIntro);
        lbAddrs = (TextView)findViewById(R.id.lbTags);
        vFlagFree = findViewById(R.id.vFlagFree);
        vFlagInvest = findViewById(R.id.vFlagInvest);
        panelAddrsContainer = findViewById(R.id.panelAddrsContainer);

        findViewById(R.id.panelContentItem).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so a rebound view opens the newly bound startup.
                IncubatorDetailActivity.showIncubator(getContext(), startup);
            }
        });

        setFocusable(true);
        setClickable(true);
    }

    public void setStartup(BaseAdapter adapter, Startup startup){
        this.adapter = adapter;
        this.startup = startup;
        String logoUrl = startup.logo;
        // A null logo is never equal to the remembered URL here, so a startup without a logo
        // triggers a display call on every bind.
        if (mLogoUrl == null || !mLogoUrl.equals(logoUrl)){
            mLogoUrl = logoUrl;
            ImageLoader.getInstance().displayImage(MediaUtils.logom(logoUrl), imgLogo, logoDisplayOption);
        }
        lbName.setText(startup.name);
        // A null concept becomes an empty string, so a reused view does not keep the previous
        // row's text.
        lbIntro.setText(startup.concept ==null?"":startup.concept);

        // Both flags are set on every path, including hiding them when camp is null, so no state
        // leaks from a reused row.
        if (startup.camp != null){
            vFlagFree.setVisibility(startup.camp.free>0?VISIBLE:GONE);
            vFlagInvest.setVisibility(startup.camp.invest>0?VISIBLE:GONE);
        }else{
            vFlagInvest.setVisibility(GONE);
            vFlagFree.setVisibility(GONE);
        }

        if (startup.addrs != null && startup.addrs.size() > 0){
            panelAddrsContainer.setVisibility(VISIBLE);

            // Entries without a residence or residence name are skipped, and " / " goes only
            // between names. For example, residences A, null and B give "A / B". If every entry is
            // skipped, the panel stays visible with empty text.
            StringBuilder sbTags = new StringBuilder();
            for (Startup.Address add : startup.addrs){
                if (add.residence == null || add.residence.name == null)continue;
                if (sbTags.length() > 0){
                    sbTags.append(" / ");
                }
                sbTags.append(add.residence.name);
            }
            // Html.fromHtml interprets any markup in the names rather than showing it literally.
            lbAddrs.setText(Html.fromHtml(sbTags.toString()));
        }else{
            panelAddrsContainer.setVisibility(GONE);
        }
    }

    private void resetData(){
        // Rebinds the current startup with the current adapter, and does nothing before the first
        // bind.
        if (startup != null) setStartup(adapter, startup);
    }


    /**
     * Instance field initializers run before the constructor body, so these options exist by the
     * time setStartup is called. The same placeholder shows while loading, for an empty URI and on
     * failure. Images are cached in memory and on disk, drawn with a circular displayer, and
     * loaded after a 200 ms delay.
     */
    DisplayImageOptions logoDisplayOption = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.icon_default_head_loading)
        .showImageForEmptyUri(R.drawable.icon_default_head_loading)
        .showImageOnFail(R.drawable.icon_default_head_loading)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#d0d0d0")))
        .delayBeforeLoading(200)
        .build();
}
