/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves: keeps
 * this device's push token in preferences.
 */
package com.tencent.android.tpush.service.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.android.tpush.XGPushRegisterResult;

import java.util.UUID;

public class CacheManager {
    private static final String PREFS = "xg_push_standin";
    private static final String TOKEN = "token";

    /** The registration of this device, or null before registerPush. */
    public static XGPushRegisterResult getRegisterInfo(Context context) {
        String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
        return token == null ? null : new XGPushRegisterResult(token);
    }

    public static String obtainToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).commit();
        }
        return token;
    }
}
