/*
 * Universal Image Loader displayer that hands the target view a new square ARGB_8888 bitmap,
 * masked to a circle, in place of the loaded one.
 */
package com.solnovio.ttt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the image cropped to a centred circle, with an optional border ring of the given width
 * (px) and colour (white when no colour is given).
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {

    /**
     * A width of zero or less draws no ring.
     */
    protected final int borderWidth;
    protected final int borderColor;

    public CircleBitmapDisplayer() {
        this(0, Color.WHITE);
    }

    public CircleBitmapDisplayer(int borderWidth) {
        this(borderWidth, Color.WHITE);
    }

    public CircleBitmapDisplayer(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(toCircle(bitmap));
    }

    protected Bitmap toCircle(Bitmap source) {
        // The circle's diameter is the shorter side: a 200x300 source gives a 200x200 output.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centred square lands at the canvas origin: for 200x300 the
        // translate is (0, -50), so source rows 50 to 249 fill the circle.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        if (borderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the radius is reduced by half the width to keep
            // the ring inside the bitmap: width 4 at size 200 gives radius 98, painting 96 to 100.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);
        }
        return output;
    }
}
