/*
 * Turns a bitmap into a size-by-size circle: it crops the centre square, scales it, then draws it
 * through a clamped shader onto a new transparent ARGB_8888 bitmap.
 */
package com.bellebex.main.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: crops the picture's centre to a circle of the given diameter in pixels.
 */
public class CircleTransform implements Transformation {
    private final int size;

    public CircleTransform(int size) {
        this.size = size;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        // For a 400x300 source, side is 300 and the crop starts at x 50, y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(squared, size, size, true);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // Bitmap factory calls may hand back their input, so each intermediate is recycled only
        // when it is a distinct bitmap.
        if (squared != source) {
            squared.recycle();
        }
        if (scaled != squared && scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The size is part of the key, so Picasso caches each diameter separately.
        return "circle(" + size + ")";
    }
}
