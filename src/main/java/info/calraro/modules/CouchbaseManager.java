/*
 * Lazily builds one shared Couchbase Lite Manager and hands out the two databases named ihello and
 * allhello. The constructor creates the Manager with verbose logging, then opens each database
 * once and closes it right away. This means both exist before the getters look them up again with
 * getExistingDatabase. If the Manager cannot be created, the constructor stops early and the
 * getters fail on the null manager.
 */
package info.calraro.modules;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.util.Log;

import java.io.IOException;

/**
 * CouchbaseManager CouchbaseManager 只负责创建Manager和得到Database 对象
 */
public class CouchbaseManager {
    public static final String TAG = "CouchbaseManager";

    private static CouchbaseManager uniqueInstance; //实例

    //数据库对象
    private Manager manager;
    private Database iHello,allHello; //ihello,allhello两个数据库

    /**
     * Each database is opened through getDatabase, which creates it when missing, and is then
     * closed at once. A failure on one database is logged and does not stop the other.
     */
    public CouchbaseManager(Context context) {
        this.manager=createManager(context); //创建Manager
        if (this.manager == null) {
            return;
        }
        //打开指定的数据库
        try {
            this.iHello = manager.getDatabase("ihello");
            this.iHello.close();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get Database", e);
        }
        //打开指定的数据库
        try {
            this.allHello = manager.getDatabase("allhello");
            this.allHello.close();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get Database", e);
        }
    }

    /**
     * Returns the instance made on the first call; any context passed on later calls is ignored.
     */
    public static CouchbaseManager getInstance(Context context) {

        if (uniqueInstance == null) {
            uniqueInstance = new CouchbaseManager(context);
        }
        return uniqueInstance;
    }

    //创建Manager
    public Manager createManager(Context context) {
        // Verbose logging tags are enabled before construction. If the Manager constructor throws
        // IOException, the error is logged and null is returned.
        Manager manager=null;
        try {
            Manager.enableLogging(TAG, Log.VERBOSE);
            Manager.enableLogging(Log.TAG, Log.VERBOSE);
            Manager.enableLogging(Log.TAG_SYNC_ASYNC_TASK, Log.VERBOSE);
            Manager.enableLogging(Log.TAG_SYNC, Log.VERBOSE);
            Manager.enableLogging(Log.TAG_QUERY, Log.VERBOSE);
            Manager.enableLogging(Log.TAG_VIEW, Log.VERBOSE);
            Manager.enableLogging(Log.TAG_DATABASE, Log.VERBOSE);
            ManagerOptions options = new ManagerOptions();
            options.setAutoMigrateBlobStoreFilename(true);
            manager = new Manager(new AndroidContext(context), options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create Manager object", e);
        }
        return manager;
    }

    /**
     *  返回表allHello
     */
    public Database getAllHello() {
        // Looks the database up again on every call and overwrites the cached field. It returns
        // null when the lookup throws.
        try {
            allHello= this.manager.getExistingDatabase("allhello");
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get Database", e);
            return null;
        }
        return allHello;
    }

    /**
     *  返回表iHello
     */
    public Database getiHello() {
        try {
            iHello= this.manager.getExistingDatabase("ihello");
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get Database", e);
            return null;
        }
        return iHello;
    }

    public Manager getManager() {
        return manager;
    }
}
