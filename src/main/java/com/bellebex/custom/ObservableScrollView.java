/*
 * A ScrollView that reports its vertical scroll offset to one listener, both while a finger is
 * down and after it lifts, when a fling keeps moving the offset without touch events. Each touch
 * event records and reports the current offset. On ACTION_UP a Handler starts reading getScrollY
 * every 5 ms and reports each reading. It stops rescheduling once two readings in a row match. The
 * listener and lastScrollY are shared by the touch path and the Handler.
 */
package com.bellebex.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    /** 滚动位置回调 */
    public interface OnScrollListener{
        public void onScroll(int scrollY);
    }    

    private OnScrollListener scrollListener;

    public void setOnScrollListener(OnScrollListener listener){
        this.scrollListener = listener;
    }       
    /** 轮询ScrollView滚动位置直到其停止的Handler */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Polling stops when a reading equals the previous one. For example, after a lift at
            // 100, readings of 120, 180 and 180 reschedule twice and stop on the third. All three
            // readings still reach the listener.
            int scrollY = ObservableScrollView.this.getScrollY();

            // 此时的距离和记录下的距离不相等，在隔5毫秒给handler发送消息
            if (lastScrollY != scrollY) {
                lastScrollY = scrollY;
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(),
                        5);
            }
            if (scrollListener != null) {
                scrollListener.onScroll(scrollY);
            } 
        }

    };

    /** scrollview 最后位置 */
    private int lastScrollY;

    public ObservableScrollView(Context context) {
        this(context, null);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }     


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs on every touch event, not only on moves, and only when a listener is set. The
        // offset stored here is the baseline the polling compares against.
        if (null != scrollListener) {
            /** 记录scrollview原始位置 */
            lastScrollY = getScrollY();
            scrollListener.onScroll(lastScrollY);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            scrollHandler
                    .sendMessageDelayed(scrollHandler.obtainMessage(), 5);
            break;
        default:
            break;

        }
        // The event always reaches ScrollView afterwards, so scrolling itself is unchanged.
        return super.onTouchEvent(ev);
    }
}
