/*
 * Turns MyApp.timestampCache, which maps other users' keys to meeting timestamps, into meeting
 * documents saved in the database given as params[0]. Each entry except the current user's key
 * becomes a ZzMeetingData that stores only the other side's key, and the same key is written into
 * MyApp.pathCache. The cache is cleared afterwards, so the next run only sees entries added since.
 */
package info.calraro.service.database.services;

import android.os.AsyncTask;

import com.bellebex.main.action.LuckyDocuments;
import com.bellebex.main.dataobject.ZzMeetingData;
import com.couchbase.lite.Database;

import java.util.Iterator;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

/**
 * 把遇到的人保存为见面记录
 * */
public class UpdateLuckyMan extends AsyncTask<Database, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Database... params) {
        Database iDatabase = params[0];

        String usrid;
        long timestamp;
        ZzMeetingData zzMeetingData;
        // The lock is on this task instance, so it only serializes code that locks this same
        // object.
        synchronized(this) {
            Iterator itts = MyApp.timestampCache.keySet().iterator();
            while (itts.hasNext()) {
                usrid = (String) itts.next();
                // 跳过自己
                if (null != usrid && !usrid.equals(Md5Util.md5(MyApp.profileData.getUser_id()))) {
                    timestamp = MyApp.timestampCache.get(usrid);
                    zzMeetingData = new ZzMeetingData();
                    zzMeetingData.setUser_id(MyApp.profileData.getUser_id());
                    zzMeetingData.setUser_id_md5(Md5Util.md5(MyApp.profileData.getUser_id()));
                    // 目标只记录md5
                    zzMeetingData.setMeeting_userid("");
                    zzMeetingData.setMeeting_userid_md5(usrid);
                    zzMeetingData.setCreatetimelong(timestamp);
                    zzMeetingData.setCreatetimestr("");
                    // 开始保存到本地
                    LuckyDocuments.saveLuckyDocument(iDatabase, zzMeetingData);
                    MyApp.pathCache.put(usrid, "");
                }
            }
            // Runs after the loop, so every entry, including the own key, is dropped.
            MyApp.timestampCache.clear();
        }

        return true;
    }
}
