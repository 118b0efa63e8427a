/*
 * Stand-in for Umeng's update SDK (com.umeng.update), which no registry serves; there is no update
 * server, so a check finds no update and only logs.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update service: nothing to update");
    }
}
