/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. A
 * broadcast with ACTION_PUSH_MESSAGE is a text message; one with ACTION_FEEDBACK and the int extra
 * EXTRA_TYPE = TYPE_NOTIFICATION_SHOWED is a notification that was shown. Title, content and custom
 * content travel in extras.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final int TYPE_NOTIFICATION_SHOWED = 5;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, content, custom));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())
                && intent.getIntExtra(EXTRA_TYPE, 0) == TYPE_NOTIFICATION_SHOWED) {
            onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
        }
    }

    public abstract void onRegisterResult(Context context, int code, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int code);

    public abstract void onSetTagResult(Context context, int code, String tag);

    public abstract void onDeleteTagResult(Context context, int code, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);
}
