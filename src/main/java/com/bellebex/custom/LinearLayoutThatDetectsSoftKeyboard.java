package com.bellebex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports the soft keyboard shown or hidden: when the window resizes for the keyboard this layout
 * gets shorter than its parent.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
    private SoftKeyboardListener listener;

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null && oldh != 0 && h != oldh) {
            listener.onSoftKeyboardShown(h < oldh);
        }
    }

    public interface SoftKeyboardListener {
        void onSoftKeyboardShown(boolean isShowing);
    }
}
