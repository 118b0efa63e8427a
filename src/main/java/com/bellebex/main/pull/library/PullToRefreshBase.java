/*
 * Stacks a hidden TextView header above a view that subclasses create from the same XML
 * attributes. onInterceptTouchEvent records the down position and takes over the gesture once the
 * finger moves down more than the touch slop while isReadyForPull holds. onTouchEvent then shows
 * the header and switches its text at the threshold. A release past the threshold sets refreshing
 * and calls the listener. While refreshing, no new pull starts until onRefreshComplete clears the
 * flag and hides the header.
 */
package com.bellebex.main.pull.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A refreshable view under a header: pulling down while the view is at its top and releasing
 * past the threshold calls the OnRefreshListener; onRefreshComplete() hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Sets the texts of the header. */
    public class LoadingLayoutProxy {
        /**
         * Only stored here; it is shown on its own line under the refreshing text at the next
         * refresh.
         */
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated = label;
        }
    }

    /**
     * Header distance is finger travel divided by this, e.g. 240 px dragged counts as 120.
     */
    private static final float FRICTION = 2.0f;

    protected final T refreshableView;
    private final TextView header;
    private final LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean overScrollEnabled;
    private boolean refreshing;
    private boolean pulling;
    private float startY;
    private CharSequence lastUpdated;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(android.view.Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        // The child was built from the same attributes, so it would carry the layout's android:id
        // too; clearing it leaves that id on the outer view alone.
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first row at its top. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
        this.overScrollEnabled = enabled;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    private int threshold() {
        // At density 2 with a touch slop of 16 px, max(64, 120) gives 120, which is 240 px of
        // finger travel after FRICTION.
        return Math.max(touchSlop * 4, (int) (60 * getResources().getDisplayMetrics().density));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Other modes and a refresh in progress pass every touch through to the child.
        if (mode != Mode.PULL_FROM_START || refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - startY > touchSlop && isReadyForPull()) {
                    pulling = true;
                }
                break;
        }
        // Returning true takes the rest of the gesture from the child, so later events arrive at
        // onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return false;
        }
        float pulled = (event.getY() - startY) / FRICTION;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging back above the start point hides the header again.
                header.setVisibility(pulled > 0 ? VISIBLE : GONE);
                header.setText(pulled >= threshold() ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // A cancel, or a release short of the threshold, only hides the header.
                if (event.getAction() == MotionEvent.ACTION_UP && pulled >= threshold()) {
                    refreshing = true;
                    header.setText(lastUpdated == null ? "正在刷新..." : "正在刷新...\n" + lastUpdated);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    header.setVisibility(GONE);
                }
                return true;
        }
        // While pulling, other actions are consumed too.
        return true;
    }
}
