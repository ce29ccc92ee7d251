package com.solnovio.ttt.view.extra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Chat image drawn inside a bubble: a rounded rectangle with a small arrow on the side of the
 * sender. The arrow is on the right when the view sits in the right half of its window (outgoing
 * messages), otherwise on the left. showCover(true) lays a translucent cover over the picture
 * while it is still loading or uploading.
 */
public class BubbleImageView extends ImageView {
    private static final int COVER_COLOR = 0x88000000;

    private final Path bubblePath = new Path();
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isShowCover = false;

    public BubbleImageView(Context context) {
        super(context);
        init();
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        coverPaint.setColor(COVER_COLOR);
        coverPaint.setStyle(Paint.Style.FILL);
        // clipPath is supported by hardware layers only from API 18 on; software keeps it exact.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void showCover(boolean show) {
        if (isShowCover != show) {
            isShowCover = show;
            invalidate();
        }
    }

    /**
     * Clips in draw rather than onDraw, so the background is cut to the bubble as well.
     */
    @Override
    public void draw(Canvas canvas) {
        buildBubblePath();
        int save = canvas.save();
        canvas.clipPath(bubblePath);
        super.draw(canvas);
        if (isShowCover) {
            canvas.drawPath(bubblePath, coverPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Arrow 6dp wide, 12dp tall, its tip 15dp below the top; corners 6dp.
     */
    private void buildBubblePath() {
        float density = getResources().getDisplayMetrics().density;
        float arrowWidth = 6 * density;
        float arrowTop = 9 * density;
        float arrowHeight = 12 * density;
        float radius = 6 * density;
        int width = getWidth();
        int height = getHeight();

        boolean arrowOnRight = false;
        View root = getRootView();
        if (root != null && root.getWidth() > 0) {
            int[] location = new int[2];
            getLocationInWindow(location);
            arrowOnRight = location[0] + width / 2 > root.getWidth() / 2;
        }

        bubblePath.reset();
        if (arrowOnRight) {
            bubblePath.addRoundRect(new RectF(0, 0, width - arrowWidth, height), radius, radius, Path.Direction.CW);
            bubblePath.moveTo(width - arrowWidth, arrowTop);
            bubblePath.lineTo(width, arrowTop + arrowHeight / 2);
            bubblePath.lineTo(width - arrowWidth, arrowTop + arrowHeight);
        } else {
            bubblePath.addRoundRect(new RectF(arrowWidth, 0, width, height), radius, radius, Path.Direction.CW);
            bubblePath.moveTo(arrowWidth, arrowTop);
            bubblePath.lineTo(0, arrowTop + arrowHeight / 2);
            bubblePath.lineTo(arrowWidth, arrowTop + arrowHeight);
        }
        bubblePath.close();
    }
}
