package com.bellebex.main.docstore;

import android.content.Context;

import com.bellebex.main.action.LuckyDocuments;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.dataobject.ZzMeetingData;
import com.couchbase.lite.Database;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;

/**
 * Counts and stores meeting documents in the local Couchbase database.
 */

public class LuckyDocImpl extends BaseService implements LuckyDocApi {

    /**
     * Every method except openDatabase uses this handle, so openDatabase must run first. A later
     * call replaces the handle.
     */
    private static final String TAG = "LuckyDocImpl";
    private Database database;

    public int getDocCount(String userId){
        // meetings are stored under the met user's MD5 only, as getDisplayCount reads them
        return Integer.valueOf(LuckyDocuments.getMeetingNumByUserIdMd5(database, Md5Util.md5(userId)));
    }

    /**
     * Hashes both ids and compares the hashes. This equals comparing the ids themselves, since MD5
     * is deterministic. The session profile must already be loaded.
     */
    public String getDisplayCount(String userId){
        String display = "";
        String userIdMd5 = Md5Util.md5(userId);
        String userIdInSessionMd5 = Md5Util.md5(MyApp.profileData.getUser_id());
        if (userIdMd5.equals(userIdInSessionMd5)){
            // the signed-in user's own count is shown as unlimited
            display = "\u221e";
        }else{
            // Other users' counts are looked up by the MD5 of their id.
            display = String.valueOf(Integer.valueOf(LuckyDocuments.getMeetingNumByUserIdMd5(database, userIdMd5)));
        }

        return display;
    }

    /**
     * Any exception is printed and rethrown as an unchecked exception, so the caller learns that a save failed.
     */
    public void saveMeeting(ZzMeetingData meetingData){
        try {
            LuckyDocuments.saveLuckyDocument(database, meetingData);
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("Saving meeting failed", e);
        }
    }

    public void openDatabase(Context context){
        database = CouchbaseManager.getInstance(context).getiHello();
    }
}
