/*
 * Header section of an incubator detail page. It shows the logo, name and concept, the camp's
 * cost, investment and recruiting status, and the list of addresses. init binds the views once;
 * setStartup fills them from a Startup, can be called repeatedly, and hides any panel whose data
 * is missing. The logo click handler reads the stored startup, so setStartup must run before the
 * logo can be tapped.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.SingleImageShowActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.startup.IStartupDetailItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class IncubatorDetailHeader extends FrameLayout implements IStartupDetailItem {

    private ImageView imgLogo;
    private TextView lbName;
    private TextView lbDesc;

    private LinearLayout panelCost;
    private TextView lbCost;

    private LinearLayout panelCapital;
    private TextView lbCapital;

    private LinearLayout panelOpen;
    private TextView lbOpen;

    private LinearLayout panelLocations;
    private TextView lbLocatDesc;

    private Startup startup;

    /**
     * The last logo sent to the image loader, used to skip reloading the same logo when the view
     * is bound again.
     */
    private String mLogo = null;

    /**
     * Loading, empty and failed images all show the same placeholder; images are cached in memory
     * and on disk and drawn with 5 dp rounded corners.
     */
    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_nopic).showImageForEmptyUri(R.drawable.img_nopic)
            .showImageOnFail(R.drawable.img_nopic).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(5))).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

    public IncubatorDetailHeader(Context context) {
        super(context);
        init();
    }

    public IncubatorDetailHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorDetailHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_header, this);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        lbName = (TextView) findViewById(R.id.lbName);
        lbDesc = (TextView) findViewById(R.id.lbDesc);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the logo through MediaUtils.picb and opens the result in
                // SingleImageShowActivity.
                SingleImageShowActivity.showImage(getContext(), MediaUtils.picb(startup.logo));
            }
        });
        panelCost = (LinearLayout) findViewById(R.id.panelCost);
        lbCost = (TextView) findViewById(R.id.lbCost);
        panelCapital = (LinearLayout) findViewById(R.id.panelCapital);
        lbCapital = (TextView) findViewById(R.id.lbCapital);
        panelOpen = (LinearLayout) findViewById(R.id.panelOpen);
        lbOpen = (TextView) findViewById(R.id.lbOpen);
        panelLocations = (LinearLayout) findViewById(R.id.panelLocation);
        lbLocatDesc = (TextView) findViewById(R.id.lbLocatDesc);
    }


    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;

        // The image is loaded only when the logo changes. A null logo leaves mLogo null, so the
        // image is requested again on every call.
        if (mLogo == null || !mLogo.equals(startup.logo)) {
            mLogo = startup.logo;

            ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, displayImageOptions);
        }
        if (startup.name != null) {
            // The name is trimmed; a null name hides the label instead of showing empty text.
            lbName.setText(startup.name.trim());
            lbName.setVisibility(View.VISIBLE);
        } else {
            lbName.setVisibility(View.GONE);
        }

        if (startup.concept != null) {
            lbDesc.setText(startup.concept.trim());
            lbDesc.setVisibility(View.VISIBLE);
        } else {
            lbDesc.setVisibility(View.GONE);
        }

        // The three camp panels are shown or hidden together; without a camp, none of the cost,
        // capital or open texts is updated.
        if (startup.camp != null) {
            panelCost.setVisibility(View.VISIBLE);
            panelCapital.setVisibility(View.VISIBLE);
            panelOpen.setVisibility(View.VISIBLE);
            // free == 1 shows a fixed label meaning free; any other value shows the cost text, in
            // a different color.
            if (startup.camp.free == 1) {
                lbCost.setText("免费");
                lbCost.setTextColor(Color.parseColor("#5fa1df"));
            } else {
                lbCost.setText(startup.camp.cost);
                lbCost.setTextColor(Color.parseColor("#ff8a65"));
            }
            // The capital text appears only when invest == 1 and capital is non-empty; both other
            // cases show the same label meaning no investment offered for now.
            if (startup.camp.invest == 1) {
                if (startup.camp.capital != null && !startup.camp.capital.equals("")) {
                    lbCapital.setText(startup.camp.capital);
                    lbCapital.setTextColor(Color.parseColor("#ff8a65"));
                } else {
                    lbCapital.setText("暂不提供投资");
                    lbCapital.setTextColor(Color.parseColor("#61657f"));
                }
            } else {
                lbCapital.setText("暂不提供投资");
                lbCapital.setTextColor(Color.parseColor("#61657f"));
            }

            // open == 1 shows a label meaning recruiting projects; any other value shows one
            // meaning recruitment paused.
            if (startup.camp.open == 1) {
                lbOpen.setText("项目招募中");
                lbOpen.setTextColor(Color.parseColor("#44b549"));
            } else {
                lbOpen.setText("暂停招募");
                lbOpen.setTextColor(Color.parseColor("#ff8a65"));
            }

        } else {
            panelCost.setVisibility(View.GONE);
            panelCapital.setVisibility(View.GONE);
            panelOpen.setVisibility(View.GONE);
        }

        String desc = "";
        // With no addresses the panel is hidden, and lbLocatDesc keeps whatever text it had
        // before.
        if (startup.addrs == null || startup.addrs.size() == 0) {
            panelLocations.setVisibility(View.GONE);
        } else {
            panelLocations.setVisibility(View.VISIBLE);
            // Each entry is written as residence name, two spaces, then detail, with a newline
            // after every entry except the last; two addresses give "A  d1\nB  d2". Each address
            // and its residence must be non-null.
            for (int i = 0; i < startup.addrs.size(); i++) {
                if (startup.addrs.size() == 1) {
                    desc += startup.addrs.get(i).residence.name + "  " + startup.addrs.get(i).detail;
                } else if (i == startup.addrs.size() - 1 ){
                    desc += startup.addrs.get(i).residence.name + "  " + startup.addrs.get(i).detail;
                } else {
                    desc += startup.addrs.get(i).residence.name + "  " + startup.addrs.get(i).detail + "\n";
                }
            }
            lbLocatDesc.setText(desc);
        }



    }
}
