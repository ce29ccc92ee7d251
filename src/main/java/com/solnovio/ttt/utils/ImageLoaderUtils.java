package com.solnovio.ttt.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solnovio.ttt.R;

/**
 * Shared Universal Image Loader display options.
 */
public class ImageLoaderUtils {
    public static final String RES_DRAWABLE_PREFIX = "drawable://";

    /**
     * Each field holds the options of one getter; it is null until that getter's first call and is
     * not reassigned after that.
     */
    private static DisplayImageOptions headerImageOptions;
    private static DisplayImageOptions commonImageOptions;
    private static DisplayImageOptions startupLogoCircleBorderOptions;
    private static DisplayImageOptions startupLogoCircleOptions;
    private static DisplayImageOptions userPhotoCircleBorderOptions;
    private static DisplayImageOptions userPhotoCircleOptions;
    private static DisplayImageOptions coverOptions;
    private static DisplayImageOptions defaultOptions;
    private static DisplayImageOptions headerResourceDrawableOptions;
    private static DisplayImageOptions commonResDrawableOptions;

    /**
     * Returns a fresh builder on each call, because callers go on to set caching and a displayer
     * on it; a shared builder would carry one option set's settings into the next.
     */
    private static DisplayImageOptions.Builder headBuilder() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_head_loading)
                .showImageForEmptyUri(R.drawable.icon_default_head)
                .showImageOnFail(R.drawable.icon_default_head);
    }

    /**
     * Like headBuilder, but one picture placeholder stands for all three states.
     */
    private static DisplayImageOptions.Builder picBuilder() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_nopic)
                .showImageForEmptyUri(R.drawable.img_nopic)
                .showImageOnFail(R.drawable.img_nopic);
    }

    /** Avatars: round, head placeholders. */
    public static synchronized DisplayImageOptions getHeaderImageOptions() {
        // The method is static synchronized, so the null check and the assignment run under the
        // class lock and only one instance is ever built and handed out.
        if (headerImageOptions == null) {
            headerImageOptions = headBuilder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer()).build();
        }
        return headerImageOptions;
    }

    /** Avatars that are app drawables ("drawable://id"): memory cache only. */
    public static synchronized DisplayImageOptions getHeaderResourceDrawableOptions() {
        // Same placeholders and displayer as getHeaderImageOptions; only disk caching differs,
        // being off here.
        if (headerResourceDrawableOptions == null) {
            headerResourceDrawableOptions = headBuilder().cacheInMemory(true).cacheOnDisk(false)
                    .displayer(new CircleBitmapDisplayer()).build();
        }
        return headerResourceDrawableOptions;
    }

    /** Images and thumbnails in general. */
    public static synchronized DisplayImageOptions getCommonImageOptions() {
        if (commonImageOptions == null) {
            commonImageOptions = picBuilder().cacheInMemory(true).cacheOnDisk(true).build();
        }
        return commonImageOptions;
    }

    /** Images that are app drawables ("drawable://id"): memory cache only. */
    public static synchronized DisplayImageOptions getCommonResDrawableOptions() {
        if (commonResDrawableOptions == null) {
            // Disk caching is off, unlike getCommonImageOptions, which uses the same placeholders.
            commonResDrawableOptions = picBuilder().cacheInMemory(true).cacheOnDisk(false).build();
        }
        return commonResDrawableOptions;
    }

    public static synchronized DisplayImageOptions getStartupLogoCircleBorderOptions() {
        if (startupLogoCircleBorderOptions == null) {
            // Uses the two-argument CircleBitmapDisplayer; getUserPhotoCircleBorderOptions builds
            // the same settings as a separate instance.
            startupLogoCircleBorderOptions = headBuilder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#ffdddddd"))).build();
        }
        return startupLogoCircleBorderOptions;
    }

    public static synchronized DisplayImageOptions getStartupLogoCircleOptions() {
        if (startupLogoCircleOptions == null) {
            // Same settings as getHeaderImageOptions and getUserPhotoCircleOptions, but each
            // getter keeps its own instance.
            startupLogoCircleOptions = headBuilder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer()).build();
        }
        return startupLogoCircleOptions;
    }

    public static synchronized DisplayImageOptions getUserPhotoCircleBorderOptions() {
        if (userPhotoCircleBorderOptions == null) {
            userPhotoCircleBorderOptions = headBuilder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer(1, Color.parseColor("#ffdddddd"))).build();
        }
        return userPhotoCircleBorderOptions;
    }

    public static synchronized DisplayImageOptions getUserPhotoCircleOptions() {
        if (userPhotoCircleOptions == null) {
            userPhotoCircleOptions = headBuilder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer()).build();
        }
        return userPhotoCircleOptions;
    }

    /** Startup covers. */
    public static synchronized DisplayImageOptions getCoverOptions() {
        if (coverOptions == null) {
            coverOptions = picBuilder().cacheInMemory(true).cacheOnDisk(true).build();
        }
        return coverOptions;
    }

    /** Background images: cached, no placeholder. */
    public static synchronized DisplayImageOptions getDefaultOptions() {
        if (defaultOptions == null) {
            // No placeholder is set for the loading, empty-URI or failure states.
            defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        }
        return defaultOptions;
    }

    /**
     * Chat images: the preview (may be null) stands in while loading and on failure.
     */
    public static DisplayImageOptions getReceivedImageOptions(Context ctx, Bitmap preview) {
        // Wrapping the bitmap with the context's resources ties the drawable to the screen
        // density; a null preview leaves all three placeholders null.
        Drawable previewDrawable = preview == null ? null : new BitmapDrawable(ctx.getResources(), preview);
        // This set is not stored in a field: the preview differs from one message to the next, so
        // sharing one instance would show the wrong placeholder.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(previewDrawable)
                .showImageForEmptyUri(previewDrawable)
                .showImageOnFail(previewDrawable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public static String getResDrawablePath(int resId) {
        return RES_DRAWABLE_PREFIX + resId;
    }

    public static boolean isResourceDrawable(String uri) {
        // A null uri gives false instead of throwing.
        return uri != null && uri.startsWith(RES_DRAWABLE_PREFIX);
    }
}
