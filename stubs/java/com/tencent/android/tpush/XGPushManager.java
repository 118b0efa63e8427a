/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves; there
 * is no push server. Registering gives this device a token (made once and kept in preferences) and
 * answers the callback with it on the main thread.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.android.tpush.service.cache.CacheManager;

public class XGPushManager {

    public static void registerPush(final Context context, final XGIOperateCallback callback) {
        final String token = CacheManager.obtainToken(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
    }
}
