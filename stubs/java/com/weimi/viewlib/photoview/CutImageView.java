/*
 * Stand-in for the photoview library's CutImageView, which no registry serves: shows a bitmap
 * fitted into the view with a square crop frame of setCutHeight's height (in dp) in the middle;
 * dragging moves the frame, and getCutedBitmap() returns the part of the bitmap under the frame.
 */
package com.weimi.viewlib.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CutImageView extends ImageView {
    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    private int cutHeight;
    private float offsetX, offsetY, lastX, lastY;

    public CutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
    }

    public void setCutHeight(int cutHeight) {
        this.cutHeight = cutHeight;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** The frame in view coordinates, kept inside the view. */
    private RectF frame() {
        float side = Math.min(cutHeight * getResources().getDisplayMetrics().density,
                Math.min(getWidth(), getHeight()));
        float left = Math.max(0, Math.min(getWidth() - side, (getWidth() - side) / 2 + offsetX));
        float top = Math.max(0, Math.min(getHeight() - side, (getHeight() - side) / 2 + offsetY));
        return new RectF(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(frame(), framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The part of the bitmap under the frame, or null when no bitmap is shown. */
    public Bitmap getCutedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        RectF part = frame();
        part.offset(-getPaddingLeft(), -getPaddingTop());
        toBitmap.mapRect(part);
        int left = Math.max(0, Math.round(part.left));
        int top = Math.max(0, Math.round(part.top));
        int right = Math.min(bitmap.getWidth(), Math.round(part.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(part.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
