/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves. A
 * broadcast with ACTION_PUSH_MESSAGE is a text message; one with ACTION_FEEDBACK reports an event
 * named by the int extra EXTRA_TYPE. Title, content and custom content travel in extras; results
 * carry the int extra EXTRA_CODE (0 = success), tags EXTRA_TAG and tokens EXTRA_TOKEN.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_TOKEN = "token";
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_SET_TAG = 3;
    public static final int TYPE_DELETE_TAG = 4;
    public static final int TYPE_NOTIFICATION_SHOWED = 5;
    public static final int TYPE_NOTIFICATION_CLICKED = 6;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        int code = intent.getIntExtra(EXTRA_CODE, 0);
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, content, custom));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                case TYPE_REGISTER:
                    onRegisterResult(context, code, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
                    break;
                case TYPE_UNREGISTER:
                    onUnregisterResult(context, code);
                    break;
                case TYPE_SET_TAG:
                    onSetTagResult(context, code, intent.getStringExtra(EXTRA_TAG));
                    break;
                case TYPE_DELETE_TAG:
                    onDeleteTagResult(context, code, intent.getStringExtra(EXTRA_TAG));
                    break;
                case TYPE_NOTIFICATION_SHOWED:
                    onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
                    break;
                case TYPE_NOTIFICATION_CLICKED:
                    onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
                    break;
            }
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
