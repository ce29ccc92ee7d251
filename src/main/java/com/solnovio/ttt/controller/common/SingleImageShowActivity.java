/*
 * Displays one image from a URL full-screen in a zoomable PhotoView; showImage opens it with the
 * URL as an extra. A tap on the image or on the surrounding panel closes it, with a fade
 * transition on both opening and closing. The progress bar is hidden once loading ends, whether it
 * succeeds or fails.
 */
package com.solnovio.ttt.controller.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SingleImageShowActivity extends BaseActivity {
    public static final String INTENT_IMAGE_URL = "imageUrl";
    private PhotoView mImageView;
    private ProgressBar pgsLoading;

    /**
     * Loading and failure show a transparent drawable, so the progress bar is the only visible
     * indicator; an empty URI shows img_nopic. Images are cached in memory and on disk.
     */
    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(new ColorDrawable(0)).showImageForEmptyUri(R.drawable.img_nopic)
            .showImageOnFail(new ColorDrawable(0)).cacheInMemory(true)
            .cacheOnDisk(true).build();

    /**
     * 放大展示图片
     */
    public static void showImage(Context ctx, String imageUrl) {
        Intent intent = new Intent(ctx, SingleImageShowActivity.class);
        intent.putExtra(INTENT_IMAGE_URL, imageUrl);
        ctx.startActivity(intent);
        // Transitions can only be overridden through an Activity, so any other Context gets the
        // default animation.
        if (ctx instanceof Activity) {
            ((Activity) ctx).overridePendingTransition(R.anim.activity_fade_in,
                    R.anim.activity_fade_out);
        }
    }

    @Override
    public void finish() {
        // Every close that goes through finish gets the same fade as showImage.
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.single_image_show_activity);
        String imageUrl = getIntent().getStringExtra(INTENT_IMAGE_URL);
        // With no URL there is nothing to show; the return skips the view lookups and loading.
        if (TextUtils.isEmpty(imageUrl)) {
            finish();
            return;
        }
        mImageView = (PhotoView) findViewById(R.id.imgImage);
        pgsLoading = (ProgressBar) findViewById(R.id.pgsLoading);
        View panelContent = findViewById(R.id.panelContent);
        // Taps on the image and on the panel around it both close the screen.
        mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        panelContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageLoader.getInstance().displayImage(imageUrl, mImageView,
                displayImageOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // Hidden on failure too, so the spinner does not stay over the transparent
                        // failure image.
                        pgsLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        pgsLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }
}
