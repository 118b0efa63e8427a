/*
 * Reports whether external storage is currently mounted by comparing Environment's state string
 * with MEDIA_MOUNTED.
 */
package com.bellebex.picture.storage;

import android.os.Environment;

public class StorageUtils {

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}
