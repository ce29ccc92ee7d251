/*
 * Plays a radar-ripple effect with three stacked image views that share one decoded ripple bitmap.
 * When started, each view grows from 1x to 2.5x while fading from opaque to transparent on an
 * endless 1500 ms cycle, and each starts 500 ms after the one before. The constructors inflate the
 * layout and load the bitmap. startAnimation reloads the bitmap if it was cleared and schedules
 * the three animations, while stopAnimation recycles the bitmap and hides every view.
 */
package com.solnovio.ttt.view.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solnovio.ttt.R;

import java.lang.ref.SoftReference;

public class MyRelationshipAnimView extends FrameLayout {
    /**
     * Holds the three ripple views in the order they start; init fills it, and both startAnimation
     * and stopAnimation iterate it, so they rely on init having run.
     */
    private ImageView[] m_imageVRadars;
    /**
     * A soft reference lets the ripple bitmap be reclaimed under memory pressure. startAnimation
     * decodes it again when this field is null or its bitmap has been cleared.
     */
    private SoftReference<Bitmap> m_bitmapRipple;

    public MyRelationshipAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyRelationshipAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRelationshipAnimView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from every constructor: decodes the bitmap, inflates the layout into this frame and
     * collects the three ripple views by id.
     */
    private void init() {
        loadRadarBitmap();

        m_imageVRadars = new ImageView[3];

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.my_relationship_anim_view, this);

        ImageView imageVRadar1_1 = (ImageView) v.findViewById(R.id.radar_ray_1);
        ImageView imageVRadar1_2 = (ImageView) v.findViewById(R.id.radar_ray_2);
        ImageView imageVRadar1_3 = (ImageView) v.findViewById(R.id.radar_ray_3);

        m_imageVRadars[0] = imageVRadar1_1;
        m_imageVRadars[1] = imageVRadar1_2;
        m_imageVRadars[2] = imageVRadar1_3;
    }
    /**
     * On an exception or OutOfMemoryError the error is logged and the field keeps its previous
     * value, which may be null, so callers must cope with a missing bitmap; after an
     * OutOfMemoryError a garbage collection is also requested.
     */
    private void loadRadarBitmap() {
        try {
            m_bitmapRipple = new SoftReference<Bitmap>(BitmapFactory.decodeResource(
                    getResources(), R.drawable.img_me_connection_ico2));
        } catch (Exception e) {
            Log.e("WTSearchAnimationFrameLayout", Log.getStackTraceString(e));
        }catch (OutOfMemoryError e) {
            Log.e("WTSearchAnimationFrameLayout", Log.getStackTraceString(e));
            System.gc();
        }
    }

    /**
     * Only the first pass recycles the bitmap: it sets the field to null, so later passes skip the
     * block, and the next startAnimation decodes a fresh bitmap.
     */
    public void stopAnimation() {
        for (int i = 0; i < m_imageVRadars.length; ++i) {
            if (null != m_bitmapRipple) {
                Bitmap bitmap = m_bitmapRipple.get();
                if (null != bitmap) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                m_bitmapRipple = null;
            }

            ImageView imageV = m_imageVRadars[i];
            // Detach the bitmap, hide the view and drop its animation so the view holds no
            // reference to the recycled bitmap.
            imageV.setImageBitmap(null);
            imageV.setVisibility(View.GONE);
            imageV.clearAnimation();
        }
    }

    /**
     * Can be called repeatedly: any animation already on a view is cleared before a new set is
     * attached.
     */
    public void startAnimation() {
        if (null == m_bitmapRipple || null == m_bitmapRipple.get()) {
            loadRadarBitmap();
        }

        for (int i = 0; i < m_imageVRadars.length; ++i) {
            final ImageView imageV = m_imageVRadars[i];
            if (null != imageV.getAnimation()) {
                imageV.clearAnimation();
            }

            // If decoding failed the view is made visible with no image.
            imageV.setImageBitmap(null != m_bitmapRipple ? m_bitmapRipple.get() : null);
            imageV.setVisibility(View.VISIBLE);

            // Staggers the starts: view 0 at 0 ms, view 1 at 500 ms and view 2 at 1000 ms, so on a
            // 1500 ms cycle the three rings stay a third of a cycle apart.
            long delay = i * 500;
            // Pivot for the scale below: half of 65dp, i.e. 32.5dp from the view's left and top
            // edges.
            final float size = com.solnovio.ttt.utils.ViewUtils.dp2px(65);

            // scale. We will scale the img view.
            final ScaleAnimation scaleAnim = new ScaleAnimation(1, 2.5f, 1, 2.5f, size / 2,
                    size / 2);

            // Scale and alpha share the same duration and infinite repeat so they stay in step;
            // with the symmetric interpolator, at mid-cycle a ring is 1.75x its size and half
            // transparent.
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setDuration(1500);

            // alpha
            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(1500);
            alpha.setRepeatCount(Animation.INFINITE);

            // Passing true makes both child animations use the interpolator set on this set below.
            final AnimationSet animationSet = new AnimationSet(true);// shareInterpolator
            animationSet.addAnimation(scaleAnim);
            animationSet.addAnimation(alpha);

            // Fill-before keeps the first frame, original size and fully opaque, applied before
            // the set begins.
            animationSet.setFillEnabled(true);
            animationSet.setFillBefore(true);

            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            // Each view gets its own listener so the correct view is hidden when its set ends.
            animationSet.setAnimationListener(new MySearchAnimationHandler(this, imageV));

            imageV.setAnimation(animationSet);
            // The start is deferred by the stagger delay through this frame's message queue.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationSet.start();
                }
            }, delay);
        }
    }

    /**
     * Hides the radar image when its animation ends.
     */
    public class MySearchAnimationHandler implements Animation.AnimationListener {
        /**
         * The view hidden when its animation set ends.
         */
        private ImageView  m_imageVRadar;

        public MySearchAnimationHandler(MyRelationshipAnimView parent, ImageView imageVRadar) {
            m_imageVRadar = imageVRadar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            m_imageVRadar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Clears any start offset so each repeat begins right after the previous cycle.
            animation.setStartOffset(0);
        }
    }

}
