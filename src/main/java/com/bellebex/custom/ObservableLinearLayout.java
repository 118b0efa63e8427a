/*
 * A LinearLayout that passes every size change on to one optional listener, after the framework
 * has handled it. Other code can then react when the layout is resized.
 */
package com.bellebex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ObservableLinearLayout extends LinearLayout {
    /**
     * Only one listener is held. Setting another replaces it, and setting null stops forwarding.
     */
    private OnResizeListener resizeListener;

    public void setOnResizeListener(OnResizeListener listener) {
        resizeListener = listener;
    }

    public ObservableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }
}
