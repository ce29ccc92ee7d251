/*
 * Introduction section of an incubator detail page. It shows the product text in an expandable
 * text view, plus an album cover with a photo count. setStartup fills both parts and hides either
 * one when its data is empty. Tapping the cover collects the photo links from the same startup and
 * opens a full-screen pager with them.
 */
package com.solnovio.ttt.view.incubator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.ImageViewPagerActivity;
import com.solnovio.ttt.controller.incubator.ExpandableTextView;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Media;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.startup.IStartupDetailItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 孵化器详情的介绍 view
 *
 */
public class IncubatorIntro extends FrameLayout implements IStartupDetailItem{

    private ExpandableTextView lbIntro;
    private View panelIntro;
    private Startup startup;
    private View panelImages;
    private TextView lbImageCount;
    private ImageView imgImagesCover;

    /**
     * Same placeholder and caching setup as the header's, but with a zero corner radius, so the
     * cover keeps square corners.
     */
    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_nopic).showImageForEmptyUri(R.drawable.img_nopic)
            .showImageOnFail(R.drawable.img_nopic).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(0))).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

    public IncubatorIntro(Context context) {
        super(context);
        init();
    }
    public IncubatorIntro(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorIntro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_intro, this);
        lbIntro= (ExpandableTextView) findViewById(R.id.lbIntro);
        panelIntro= findViewById(R.id.panelIntro);
        panelImages= findViewById(R.id.panelImage);
        lbImageCount= (TextView) findViewById(R.id.lbImagesCount);
        imgImagesCover= (ImageView) findViewById(R.id.imgImagesCover);

        panelImages.setOnClickListener(onClickPanelImages);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;
        String intro;
        // A null or whitespace-only product hides the intro panel.
        if (startup.product == null) {
            intro= "";
        } else {
            intro = startup.product.trim();
        }
        if(TextUtils.isEmpty(intro)){
            panelIntro.setVisibility(View.GONE);
        }else{
            panelIntro.setVisibility(View.VISIBLE);
            // Every call passes a new empty state array and position 0, so this class keeps no
            // expand state between bindings.
            SparseBooleanArray mCollapsedStatus = new SparseBooleanArray();
            lbIntro.setText(intro, mCollapsedStatus, 0);
        }

        //相册封面
        if (startup.productMedia != null && startup.productMedia.size() > 0) {
            // Only Photo media are counted, but the panel shows whenever the media list is
            // non-empty, so the count can be 0; for example, two photos and one other item show 2.
            int imageCount = 0;
            for(Media m : startup.productMedia) {
                if (m.type == Const.MediaType.Photo) {
                    imageCount += 1;
                }
            }
            panelImages.setVisibility(View.VISIBLE);
            // The cover comes from startup.getCoverUrl(), not from the counted photos, and is
            // passed through MediaUtils.picm.
            ImageLoader.getInstance().displayImage(MediaUtils.picm(startup.getCoverUrl()), imgImagesCover, displayImageOptions);
            lbImageCount.setText(String.valueOf(imageCount));
        } else {
            panelImages.setVisibility(View.GONE);
        }
    }




    /**
     * Reads the startup stored by setStartup at click time, so it follows the latest binding.
     * Nothing happens before the first binding or when there is no photo.
     */
    View.OnClickListener onClickPanelImages= new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (startup == null || startup.productMedia == null || startup.productMedia.size() == 0) {
                return;
            }
            final List<String> imageUrls = new ArrayList<String>();
            for(Media m : startup.productMedia) {
                if (m.type == Const.MediaType.Photo) {
                    // Each photo link goes through MediaUtils.picb; other media types are left
                    // out, so the pager gets photos only.
                    imageUrls.add(MediaUtils.picb(m.link));
                }
            }
            if (imageUrls.size() == 0) {
                return;
            }
            Intent intent = new Intent(getContext(), ImageViewPagerActivity.class);
            // The URL list is passed as one JSON string under the key images.
            intent.putExtra("images", GSONUtil.getGsonInstence().toJson(imageUrls));
            // The cast on the next line means this view must sit in an Activity context; the fade
            // transition applies to the activity just launched.
            getContext().startActivity(intent);
            ((Activity)getContext()).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);           //自定义切换动画
        }
    };

}
