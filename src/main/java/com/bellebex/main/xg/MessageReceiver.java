/*
 * Receives push callbacks and turns each shown push notification into the app's own system
 * notification. The registration, tag, unregister and click callbacks do nothing, and text
 * messages are only logged. When a notification is shown, the custom JSON content is parsed. A
 * fresh notification is then posted that opens MainActivity with a flag extra. A separate helper
 * checks whether this app's process is in the foreground by scanning the running processes.
 */
package com.bellebex.main.xg;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

    public static FragmentActivity activity;

    // 注册回调
    @Override
    public void onRegisterResult(Context context, int code, XGPushRegisterResult result) {
    }

    // 反注册回调
    @Override
    public void onUnregisterResult(Context context, int code) {

    }

    // 设置TAG回调
    @Override
    public void onSetTagResult(Context context, int code, String tag) {

    }

    // 删除TAG回调
    @Override
    public void onDeleteTagResult(Context context, int code, String tag) {

    }

    // 文本消息回调
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Pass-through text messages are only logged; nothing is displayed for them.
        Log.e("rlk", "xg onTextMessage");
    }

    // 通知展示回调
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        // If either argument is missing, no notification is built.
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        if (!this.checkCustomContent(context, notifiShowedRlt.getCustomContent())) {
            return;
        }
        showNotification(context, notifiShowedRlt.getTitle(), notifiShowedRlt.getContent(), notifiShowedRlt.getCustomContent());
    }

    /**
     * Parses non-empty custom content as JSON and prints any parse error. It returns true on every
     * path, so it never blocks showNotification.
     */
    private boolean checkCustomContent(Context context, String customContent) {
        JSONObject json;
        if (!TextUtils.isEmpty(customContent)) {
            try {
                json = new JSONObject(customContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The title argument is not used: the content title is a fixed string. The content fills the
     * text, the ticker and the expanded big-text view. Only JSONException is caught, so other
     * failures propagate to the caller.
     */
    private void showNotification(Context context, String title, String content, String customContent) {
        try {
            if (!TextUtils.isEmpty(customContent)) {
                JSONObject json = new JSONObject(customContent);
                // throws when msgType is missing, which skips the builder below
                json.getInt("msgType");
            }

            Intent i = new Intent();
            // Tapping the notification starts MainActivity in a new task, carrying the extra
            // xgflag = 1.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClass(context, MainActivity.class);
            i.putExtra("xgflag", 1);
            // The current time in milliseconds, cast to int, gives each notification its own
            // request code and id. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of an
            // earlier pending intent.
            int notificationId = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            final int cicno = -1;
            builder.setAutoCancel(true).setContentTitle((CharSequence) "邻感").setContentText((CharSequence) content).setDefaults(cicno).setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).setTicker(content)
                    .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            if ("Meizu".equals(Build.BRAND)) {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setSmallIcon(R.drawable.ic_launcher);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 通知点击回调
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {

    }

    /**
     * Returns true only if some running process has this package's name and foreground importance.
     * A null process list counts as not in the foreground.
     */
    public boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
