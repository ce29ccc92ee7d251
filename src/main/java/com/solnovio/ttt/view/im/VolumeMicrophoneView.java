/*
 * Microphone icon that shows loudness by drawing only its lower part, clipped in proportion to the
 * latest volume passed to setVolume.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音时麦克风的音量动画显示
 */
public class VolumeMicrophoneView extends View {
    private float maxVolume = 40f;
    private float volume;

    private float bottomSpaceRate = 0.23076923f;


    public VolumeMicrophoneView(Context context) {
        super(context);
    }

    public VolumeMicrophoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeMicrophoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        int height = this.getHeight();
        // Example with height 100 and volume 20: the band between the two bottom-space margins is
        // about 53.8 px, and 53.8 × 20/40 gives 26 after the cast. The clip top is then (int)(100
        // − 23.08 − 26) = 50, so rows 50 to 100 are drawn.
        int volumeHeight = (int) ((height - height * bottomSpaceRate * 2) * (volume / maxVolume));
        Rect rect = new Rect(0, (int) (height - height * bottomSpaceRate - volumeHeight), this.getWidth(), this.getHeight());
        // Clipping before super.draw trims the background as well as the content.
        canvas.clipRect(rect);
        super.draw(canvas);
    }
}
