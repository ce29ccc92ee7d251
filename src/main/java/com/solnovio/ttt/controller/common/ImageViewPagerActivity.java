/*
 * Full-screen swipeable image viewer: the "images" extra holds a JSON string array of URLs, and
 * each becomes one ViewPager page with a pinch-zoomable PhotoView loaded through Universal Image
 * Loader. A "current/total" counter is kept in two labels, the total set once and the current
 * updated on each page change. Tapping an image or its spinner closes the activity, and every
 * finish, including the early ones on missing input, fades out.
 */
package com.solnovio.ttt.controller.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewPagerActivity extends BaseActivity {
    public final static String INTENT_IMAGES_URLS = "images";
    /**
     * Null until parsed in onCreate; the adapter reads it by position, so it must be set before
     * the adapter is attached.
     */
    private List<String> imageUrls = null;
    private ViewPager mViewPager;
    private TextView lbCurImage;
    private TextView lbTotalImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String strImageUrls = getIntent().getStringExtra(INTENT_IMAGES_URLS);
        // With no extra or an empty one the activity closes before any layout is set, so the view
        // fields stay null.
        if (strImageUrls == null || strImageUrls.length() == 0) {
            finish();
        } else {
            imageUrls = GSONUtil.getGsonInstence()
                    .fromJson(strImageUrls, new TypeToken<List<String>>() {
                    }.getType());
            // A JSON null or an empty array also closes the activity, so the pager is only built
            // with at least one image.
            if (imageUrls == null || imageUrls.size() == 0) {
                finish();
            } else {
                setContentView(R.layout.image_view_pager_activity);
                mViewPager = (ViewPager) findViewById(R.id.vpImages);
                lbCurImage = (TextView) findViewById(R.id.lbCurImage);
                lbTotalImages = (TextView) findViewById(R.id.lbTotalImages);
                // For three images this shows "/3"; onPageSelected fills the current label with
                // the 1-based page, e.g. "2" for position 1.
                lbTotalImages.setText("/" + imageUrls.size());
                mViewPager.setAdapter(new SamplePagerAdapter());


                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        lbCurImage.setText(String.valueOf(position + 1));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }

    }


    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the exit uses fade animations, both for the tap-to-close
        // paths and for the early finishes in onCreate.
        this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    class SamplePagerAdapter extends PagerAdapter {

        /**
         * Shared by all pages: transparent while loading, for an empty URI and on failure, with
         * memory and disk caching so swiping back to a page can reuse the cached image.
         */
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT)).showImageForEmptyUri(new ColorDrawable(Color.TRANSPARENT))
                .showImageOnFail(new ColorDrawable(Color.TRANSPARENT)).cacheInMemory(true)
                .cacheOnDisk(true).build();
            @Override public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        /**
         * Builds a fresh page for each position and adds it to the container itself; the returned
         * view is also the key that isViewFromObject compares by identity and destroyItem removes.
         */
        @Override public View instantiateItem(ViewGroup container, final int position) {

            final ViewGroup itemView = (ViewGroup)LayoutInflater.from(ImageViewPagerActivity.this).inflate(R.layout.single_image_show_activity, null);
            final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.imgImage);
            final ProgressBar pgsLoading = (ProgressBar)itemView.findViewById(R.id.pgsLoading);
            String imageUrl = imageUrls.get(position);


            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    ImageViewPagerActivity.this.finish();
                }
            });

            // Taps on the loading spinner close the viewer just like taps on the image.
            pgsLoading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewPagerActivity.this.finish();
                }
            });

            photoView.setClickable(true);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    ImageViewPagerActivity.this.finish();
                }
            });



            // The listener only manages the spinner: it hides it on success and on failure, where
            // the page also shows the img_nopic drawable instead of the transparent fail
            // placeholder; start and cancel leave it unchanged.
            ImageLoader.getInstance().displayImage(imageUrl, photoView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    photoView.setImageResource(R.drawable.img_nopic);
                    pgsLoading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    pgsLoading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            container.addView(itemView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view instantiateItem added, since that view is the page's key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
