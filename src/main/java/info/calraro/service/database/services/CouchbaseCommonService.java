/*
 * Runs as an Android service that owns the app's two Couchbase Lite databases and coordinates the
 * sync daemons and pull clients that fill them. The application object calls update() with string
 * notifications. update() turns each one into a HANDLE_* code and posts it to mHandler, which does
 * the work one message at a time on the thread that constructed the service. A separate
 * HandlerThread holds delayed timeouts for the self-id pulls, and static MyApp flags record
 * whether each timeout is still armed. Otto bus events from other components start pulls, delete
 * databases or stop the service, and shared lists such as MyApp.idList, newNearMan and
 * pendingNearCards carry the data between these parts.
 */
package info.calraro.service.database.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.bellebex.main.Logger;
import com.bellebex.main.action.FriendStore;
import com.bellebex.main.action.HelloQueries;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.dataobject.ZzFriendData;
import com.bellebex.main.util.CacheUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.calraro.MyApp;
import info.calraro.callback.UserRegCallback;
import info.calraro.callback.sync.StopServiceEvent;
import info.calraro.callback.sync.SyncCheckCallback;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Md5Util;
import info.calraro.hash.Subscribable;
import info.calraro.log.CoreLogWriter;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.service.database.events.DelAllDBsEvent;
import info.calraro.service.database.events.DelShareDBEvent;
import info.calraro.service.database.events.MonPullMyselfIdForAllLTEndEvent;
import info.calraro.service.database.events.MonPullMyselfIdForILTEndEvent;
import info.calraro.service.database.events.PullFstDataiDBFinished;
import info.calraro.service.database.events.PullMyselfFstData;
import info.calraro.service.database.events.ShipWriteIntoDB;
import info.calraro.service.database.events.StartPullMyselfEvent;
import info.calraro.service.network.events.NetServiceStopNEvent;

import java.util.List;

/**
 * Implements ChangeListener so MyApp can call update(), and the two callback interfaces so the
 * sync gateway check and registration tasks can report back through the four callback methods near
 * the end.
 */
public class CouchbaseCommonService extends Service implements ChangeListener, SyncCheckCallback, UserRegCallback {
    public static final String TAG = "CouchbaseCommonService";

    /**
     * One binder instance is created with the service and returned to every client that binds.
     */
    private ServiceBinder serviceBinder = new ServiceBinder();

    private Context context;
    private Bus eventBus;
    /**
     * iDatabase and allDatabase come from the CouchbaseManager singleton; checkAndMakeFriend
     * queries allDatabase and writes friend records into both.
     */
    private Database iDatabase;
    private Database allDatabase;
    private Manager manager;
    private MyApp myApp = null;

    /**
     * Created at most once by initSyncGatewayDaemon, but the public setter can replace or clear it
     * from outside.
     */
    private PushSyncGatewayDaemon pushSyncGatewayDaemon = null;
    private IdentityDoc iIdentityDoc;

    /**
     * Each pull client below is created on demand; the near-man, near-card and card-action clients
     * are set back to null when their FINISHED message arrives, so the next request builds a new
     * one.
     */
    private PullHellosToMeDaemon pullHellosToMeDaemon = null;
    private PullMyCardActionDaemon pullMyCardActionDaemon = null;
    private PullMySelfClient pullMySelfClient = null;
    private PullNearManClient pullNearManClient = null;
    private PullNearCardClient pullNearCardClient = null;
    private PullNearCardActionClient pullNearCardActionClient = null;
    private HostUpdateDBDaemon hostUpdateDBDaemon = null;

    private BackgroundHandler mBackgroundHandler = null;

    /**
     * These what-codes are read only by BackgroundHandler; they may share numbers with the
     * HANDLE_* codes because each handler has its own queue.
     */
    private static final int EXIT = 1;
    private static final int MON_PULL_ID_FOR_I_LTEND = 0x2;
    private static final int MON_PULL_ID_FOR_ALL_LTEND = 0x3;

    @Override
    public void onCreate() {
        Logger.log(TAG, "zzf6.1: onCreate()");
        super.onCreate();
        // Creates mBackgroundHandler before the service registers as an observer, so quit and
        // monitor messages handled later find it already set.
        startBusThread(); //开启后台处理线程
        myApp = (MyApp) this.getApplication();
        // From here on, update() can receive the application's string notifications; onDestroy
        // removes the registration.
        myApp.addObserver2(this);
        context = getApplication();
        manager = CouchbaseManager.getInstance(context).getManager();

        iIdentityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        iDatabase = CouchbaseManager.getInstance(getApplication()).getiHello();
        allDatabase = CouchbaseManager.getInstance(getApplication()).getAllHello();

        MyApp.setHostReady(true);

        myApp.checkAllReady();

        eventBus = OttoBus.getInstance().getOttoBus();
        // Registering activates every @Subscribe method in this class; onDestroy unregisters it.
        eventBus.register(this);

        if(MyApp.syncReady) {
            myApp.confirmLogin();
        }

        // A known user id with no recorded gateway registration starts an asynchronous check;
        // afterExecute = this routes the result to checkSyncGatewaySuccess or
        // checkSyncGatewayFail.
        if ((MyApp.profileData.getUser_id() != null) && (!myApp.isSyncGatewayRegSuccess())) {
            UserCheckSyncGateway userCheckSyncGateway = new UserCheckSyncGateway();
            userCheckSyncGateway.afterExecute = this;
            userCheckSyncGateway.execute(new ProfileData[]{MyApp.profileData});
        }

        // Daemons start here only when sync is ready and a user id exists; otherwise the
        // login-confirm, edit-id or gateway-success messages start them later, and those cases
        // check only syncReady.
        if(MyApp.syncReady && MyApp.profileData.getUser_id() != null){
            initHostDaemon();
            initSyncGatewayDaemon();
        }
    }

    @Subscribe
    public void onEvent(StartPullMyselfEvent event) {
        Logger.log(TAG, "onEvent() zzf6.1: StartPullMyselfEvent");
        if(pullMySelfClient == null){
            pullMySelfClient = new PullMySelfClient(getApplication());
        }

        eventBus.post(new PullMyselfFstData());
    }

    @Subscribe
    public void onEvent(PullFstDataiDBFinished event){
        CacheUtils.saveUserCardState(this.getApplicationContext(), 2);
    }

    private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
    private static final int HANDLE_SHIP_RECIEVE_FILE_FINISHED = 25;
    private static final int HANDLE_LIGHT_RECIEVE_FILE_FINISHED = 26;
    private static final int HANDLE_HOST_WIFI_SCAN = 32;
    private static final int HANDLE_FETCH_NEARBY_MAN_IDS = 33;
    private static final int HANDLE_UI_LOGIN_CONFIRM = 34;
    private static final int HANDLE_COMING_NEARBY_CARD = 35;
    private static final int HANDLE_CHECK_MAKE_FRIEND = 36;
    private static final int HANDLE_FINISHED_NEARBY_CARD = 37;
    private static final int HANDLE_GET_CARD_ACTION = 38;
    private static final int HANDLE_FINISHED_EDIT_ID = 39;
    private static final int HANDLE_REG_SYNC_GATEWAY_SUC = 40;
    private static final int HANDLE_FINISHED_GET_CARD_ACTION = 41;
    private static final int HANDLE_MONITOR_PULL_ID_FOR_I = 42;
    private static final int HANDLE_CANCEL_MONITOR_PULL_ID_FOR_I = 43;
    private static final int HANDLE_MONITOR_PULL_ID_FOR_ALL = 44;
    private static final int HANDLE_CANCEL_MONITOR_PULL_ID_FOR_ALL = 45;
    private static final int HANDLE_UPDATE_ACTION_NUM_FOR_I = 52;
    private static final int HANDLE_FINISHED_GET_NEAR_MAN = 53;
    private static final int HANDLE_COMING_MAN_LIST = 55;
    private static final int HANDLE_FETCH_SOMEONE_CARD = 56;
    private static final int HANDLE_MONITOR_PULL_NEAR_MAN_LT_END = 57;
    private static final int HANDLE_MONITOR_PULL_NEAR_CARD_LT_END = 58;
    private static final int HANDLE_MONITOR_PULL_ACTION_LT_END = 59;

    private static final int HANDLE_CLIENTSHIP_ONELOOP_NORMALLY_START = 31;
    /**
     * Built with the no-argument Handler constructor during field initialisation, so it uses the
     * looper of the thread that constructs the service and every case below runs serially there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_APPLICATION_QUIT_EVENT:
                    Logger.log(TAG, "mHandler.handleMessage(): APPLICATION_QUIT_EVENT");
                    // Sends EXIT to the background thread before stopping, so its looper quits
                    // along with the service; onDestroy sends EXIT again through stopBusThread.
                    mBackgroundHandler.exit();
                    stopSelf();
                    break;
                case HANDLE_SHIP_RECIEVE_FILE_FINISHED:
                    Logger.log(TAG, "mHandler.handleMessage(): HANDLE_SHIP_RECIEVE_FILE_FINISHED");
                    eventBus.post(new ShipWriteIntoDB());
                    break;
                case HANDLE_LIGHT_RECIEVE_FILE_FINISHED:
                    Logger.log(TAG, "mHandler.handleMessage(): HANDLE_LIGHT_RECIEVE_FILE_FINISHED");
                    eventBus.post(new ShipWriteIntoDB());
                    break;
                case HANDLE_FETCH_NEARBY_MAN_IDS:
                    // With pending nearby ids, the dialog is shown and a pull starts only if no
                    // near-man client is running; with none, both finished notices are sent right
                    // away.
                    if (MyApp.newNearMan.size() > 0) {
                        myApp.sendDialogGetNearMan();
                        if (pullNearManClient == null) {
                            pullNearManClient = new PullNearManClient(getApplication());
                            pullNearManClient.pullNearManData();

                        }
                    } else {
                        myApp.sendDialogFinishedGetNearMan();
                        myApp.sendFinishedGetNearMan();
                    }
                    break;
                case HANDLE_UI_LOGIN_CONFIRM:
                    if(MyApp.syncReady){
                        initHostDaemon();
                        initSyncGatewayDaemon();
                    }
                    break;
                case HANDLE_COMING_NEARBY_CARD:
                    // Same pattern as the nearby-man case, driven by MyApp.pendingNearCards; the
                    // client is cleared by HANDLE_FINISHED_NEARBY_CARD.
                    if (MyApp.pendingNearCards.size() > 0) {
                        myApp.sendDialogGetNearCard();

                        if (pullNearCardClient == null) {
                            pullNearCardClient = new PullNearCardClient(getApplication());
                            pullNearCardClient.pullNearCardBatchData();
                        }
                    }else{
                        myApp.sendDialogFinishedGetNearCard();
                        myApp.sendFinishedNearbyCard();
                    }
                    break;
                case HANDLE_CHECK_MAKE_FRIEND:
                    checkAndMakeFriend();
                    break;
                case HANDLE_FINISHED_NEARBY_CARD:
                    pullNearCardClient = null;
                    break;
                case HANDLE_GET_CARD_ACTION:
                    doGetCardAction();
                    break;
                case HANDLE_FINISHED_EDIT_ID:
                    if(MyApp.syncReady){
                        initHostDaemon();
                        initSyncGatewayDaemon();
                    }
                    break;
                case HANDLE_REG_SYNC_GATEWAY_SUC:
                    if(MyApp.syncReady){
                        initHostDaemon();
                        initSyncGatewayDaemon();
                    }
                    break;
                case HANDLE_FINISHED_GET_CARD_ACTION:
                    pullNearCardActionClient = null;
                    break;
                case HANDLE_MONITOR_PULL_ID_FOR_I:
                    mBackgroundHandler.doScheduleMonitorPullIdForI();
                    break;
                case HANDLE_CANCEL_MONITOR_PULL_ID_FOR_I:
                    mBackgroundHandler.doCancelMonPullIdForIEnd();
                    break;
                case HANDLE_MONITOR_PULL_ID_FOR_ALL:
                    mBackgroundHandler.doScheduleMonitorPullIdForAll();
                    break;
                case HANDLE_CANCEL_MONITOR_PULL_ID_FOR_ALL:
                    mBackgroundHandler.doCancelMonPullIdForAllEnd();
                    break;
                case HANDLE_UPDATE_ACTION_NUM_FOR_I:
                    doUpdateActionNumForI();
                    break;
                case HANDLE_FINISHED_GET_NEAR_MAN:
                    pullNearManClient = null;
                    break;
                case HANDLE_COMING_MAN_LIST:
                    // Needs the host daemon. For example, with three entries in comingManList,
                    // handleComingPerson runs; if newNearMan is then empty, the no-new notice is
                    // sent, and old data is cleaned afterwards.
                    if (hostUpdateDBDaemon != null) {
                        if (MyApp.comingManList.size() > 0) {
                            hostUpdateDBDaemon.handleComingPerson();

                            //now check if all person in cache has been already sayhello
                            if (MyApp.newNearMan.size() == 0) {
                                myApp.sendNoNewNearMan();
                            }

                            hostUpdateDBDaemon.doCleanOldData();
                        }
                    }

                    // Runs independently of the block above, whenever timestampCache is non-empty
                    // and the host daemon exists.
                    if (MyApp.timestampCache.size() > 0) {
                        if (hostUpdateDBDaemon != null) {
                            hostUpdateDBDaemon.doUpdateLuckyMan();
                        }
                    }

                    break;
                case HANDLE_FETCH_SOMEONE_CARD:
                    // The dialog is shown on every request, but the single-card pull for
                    // MyApp.currentValue starts only when no near-card client is already running.
                    myApp.sendDialogGetNearCard();

                    if (pullNearCardClient == null) {
                        pullNearCardClient = new PullNearCardClient(getApplication());
                        pullNearCardClient.pullNearCardData(MyApp.currentValue);
                    }
                    break;
                // Timeout cases: a running client is asked to stop itself; if none is running, the
                // matching finished notice is sent directly so waiting code still hears an end.
                case HANDLE_MONITOR_PULL_NEAR_MAN_LT_END:
                    doMonPullNearManLTEnd();
                    break;
                case HANDLE_MONITOR_PULL_NEAR_CARD_LT_END:
                    doMonPullNearCardLTEnd();
                    break;
                case HANDLE_MONITOR_PULL_ACTION_LT_END:
                    doMonPullActionLTEnd();
                    break;
            }
        }
    };

    /**
     * Idempotent: repeated login, edit-id or registration messages reuse the existing daemon.
     */
    public void initHostDaemon() {
        Logger.log(TAG, "zzf6.1: initHostDaemon()");
        if (hostUpdateDBDaemon == null) {
            hostUpdateDBDaemon = new HostUpdateDBDaemon(getApplication());
        }
    }

    /**
     * Each of the three daemons is created at most once; calls after the first change nothing for
     * a daemon that already exists.
     */
    public void initSyncGatewayDaemon() {
        Logger.log(TAG, "zzf6.1: initSyncGatewayDaemon()");
            if (pushSyncGatewayDaemon == null) {
                pushSyncGatewayDaemon = new PushSyncGatewayDaemon(getApplication());
            }

            if (pullHellosToMeDaemon == null) {
                pullHellosToMeDaemon = new PullHellosToMeDaemon(getApplication());
            }

            if (pullMyCardActionDaemon == null) {
                pullMyCardActionDaemon = new PullMyCardActionDaemon(getApplication());
            }
    }

    /**
     * Binder that gives bound clients access to this service.
     */
    public class ServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        CouchbaseCommonService getService() {
            return CouchbaseCommonService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");

        super.onDestroy();
        // Undoes the observer and bus registrations made in onCreate, so no further notifications
        // or events reach a destroyed service.
        myApp.removeObserver(this);
        eventBus.unregister(this);
        // Posts EXIT; when the looper quits, any monitor timeout still waiting in its queue is
        // discarded and never fires.
        stopBusThread();

        CoreLogWriter.logError("CouchbaseCommonService onDestroy()");
        CoreLogWriter.logNet("CouchbaseCommonService onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }


    public void shutdownService() {
        stopSelf();
    }

    @Subscribe
    public void onEvent(DelAllDBsEvent event) {
        Logger.log(TAG, "onEvent(): DelAllDBsEvent");
        delDBs();
    }

    /**
     * Deletes every database the manager lists, in list order. The first failure returns false and
     * leaves the databases after it in place; an empty list returns true.
     */
    public Boolean delDBs() {
        List<String> dbnames = manager.getAllDatabaseNames();
        if (dbnames.size() > 0) {
            for (String dbname : dbnames) {
                try {
                    manager.getExistingDatabase(dbname).delete();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    @Subscribe
    public void onEvent(DelShareDBEvent event) {
        Logger.log(TAG, "onEvent(): DelShareDBEvent");
        delShareDB();
    }

    /**
     * Deletes only the shared database by its fixed name; returns false if Couchbase Lite throws.
     */
    public Boolean delShareDB() {
        try {
            manager.getDatabase("allhello").delete();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Subscribe
    public void OnEvent(NetServiceStopNEvent event) {
    }

    /**
     * stopSelf leads to onDestroy, which unregisters the service and ends the background thread.
     */
    @Subscribe
    public void OnEvent(StopServiceEvent event) {
        stopSelf();
    }

    /**
     * Starts the background handler thread.
     */
    private void startBusThread() {
        // getLooper() waits until the thread has prepared its looper, so start() must come first.
        HandlerThread ht = new HandlerThread("BackgroundHandler");
        ht.start();

        mBackgroundHandler = new BackgroundHandler(ht.getLooper());
    }


    /**
     * Stops the background handler thread.
     */
    private void stopBusThread() {
        mBackgroundHandler.exit();
    }


    /**
     * Runs on the HandlerThread; it only handles the two self-id timeouts and EXIT.
     */
    private final class BackgroundHandler extends Handler {
        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        public void exit() {
            Logger.log(TAG, "mBackgroundHandler.exit()");
            Message msg = mBackgroundHandler.obtainMessage(EXIT);
            mBackgroundHandler.sendMessage(msg);
        }

        /**
         * Cancels any pending timeout first, so only one is queued. For example, a call at 0 s and
         * another at 4 s leaves a single timeout due at 10 s. The flag marks the timeout as armed.
         */
        public void doScheduleMonitorPullIdForI() {
            Logger.log(TAG, "zzf5.1: doScheduleMonitorPullIdForI()");
            doCancelMonPullIdForIEnd();
            Message msg = mBackgroundHandler.obtainMessage(MON_PULL_ID_FOR_I_LTEND);
            mBackgroundHandler.sendMessageDelayed(msg, 6000);
            MyApp.monitorPullIdForIFlag = true;
        }

        public void doCancelMonPullIdForIEnd() {
            Logger.log(TAG, "doCancelMonPullIdForIEnd()");
            // 2 is the value of MON_PULL_ID_FOR_I_LTEND, so this removes a pending self-id timeout
            // for the i database.
            mBackgroundHandler.removeMessages(2);
            // doMonPullIdForILTEndAction checks this flag, so clearing it also keeps the end event
            // from being posted if the timeout is handled after this point.
            MyApp.monitorPullIdForIFlag = false;
        }

        public void doScheduleMonitorPullIdForAll() {
            Logger.log(TAG, "zzf5.1: doScheduleMonitorPullIdForAll()");
            doCancelMonPullIdForAllEnd();
            Message msg = mBackgroundHandler.obtainMessage(MON_PULL_ID_FOR_ALL_LTEND);
            mBackgroundHandler.sendMessageDelayed(msg, 6000);
            MyApp.monitorPullIdForAllFlag = true;
        }

        public void doCancelMonPullIdForAllEnd() {
            Logger.log(TAG, "doCancelMonPullIdForAllEnd()");
            // 3 is the value of MON_PULL_ID_FOR_ALL_LTEND.
            mBackgroundHandler.removeMessages(3);
            MyApp.monitorPullIdForAllFlag = false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // When the timeout fires, the end event goes out only if the flag is still set,
                // and then the flag is cleared.
                case MON_PULL_ID_FOR_I_LTEND:
                    doMonPullIdForILTEndAction();
                    MyApp.monitorPullIdForIFlag = false;
                    break;
                case MON_PULL_ID_FOR_ALL_LTEND:
                    doMonPullIdForAllLTEndAction();
                    MyApp.monitorPullIdForAllFlag = false;
                    break;
                case EXIT:
                    // Quitting ends the HandlerThread; messages still queued on it are dropped.
                    getLooper().quit();
                    break;
            }
        }
    }

    public void doMonPullIdForILTEndAction() {
        // The flag is the only guard: a cancel that ran before this point suppresses the event.
        if (MyApp.monitorPullIdForIFlag == true) {
            eventBus.post(new MonPullMyselfIdForILTEndEvent());
        }
    }

    public void doMonPullIdForAllLTEndAction() {
        if (MyApp.monitorPullIdForAllFlag == true) {
            eventBus.post(new MonPullMyselfIdForAllLTEndEvent());
        }
    }

    @Override
    public synchronized void update(Subscribable obj, Object arg) {
        Logger.log(TAG, "update(" + arg + ")");

        if (((String) arg).equals("APPLICATION_QUIT_EVENT")) {
            Message msg = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("HOST_WIFI_SCAN")) {
            Message msg = mHandler.obtainMessage(HANDLE_HOST_WIFI_SCAN);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FETCH_NEARBY_MAN_IDS_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FETCH_NEARBY_MAN_IDS);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("COMING_NEARBY_CARD_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_COMING_NEARBY_CARD);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FINISHED_NEARBY_CARD_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FINISHED_NEARBY_CARD);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("UI_LOGIN_CONFIRM_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_UI_LOGIN_CONFIRM);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("CHECK_MAKE_FRIEND_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_CHECK_MAKE_FRIEND);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("GET_CARD_ACTION_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_GET_CARD_ACTION);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FINISHED_EDIT_ID_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FINISHED_EDIT_ID);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("REG_SYNC_GATEWAY_SUC_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_REG_SYNC_GATEWAY_SUC);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FINISHED_GET_CARD_ACTION_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FINISHED_GET_CARD_ACTION);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("MONITOR_PULL_ID_FOR_I")) {
            Message msg = mHandler.obtainMessage(HANDLE_MONITOR_PULL_ID_FOR_I);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("CANCEL_MONITOR_PULL_ID_FOR_I")) {
            Message msg = mHandler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ID_FOR_I);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("MONITOR_PULL_ID_FOR_ALL")) {
            Message msg = mHandler.obtainMessage(HANDLE_MONITOR_PULL_ID_FOR_ALL);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("CANCEL_MONITOR_PULL_ID_FOR_ALL")) {
            Message msg = mHandler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ID_FOR_ALL);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("UPDATE_ACTION_NUM_FOR_I")) {
            Message msg = mHandler.obtainMessage(HANDLE_UPDATE_ACTION_NUM_FOR_I);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FINISHED_GET_NEAR_MAN_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FINISHED_GET_NEAR_MAN);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("COMING_MAN_LIST_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_COMING_MAN_LIST);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("FETCH_SOMEONE_CARD_MSG")) {
            Message msg = mHandler.obtainMessage(HANDLE_FETCH_SOMEONE_CARD);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("MONITOR_PULL_NEAR_MAN_LT_END")) {
            Message msg = mHandler.obtainMessage(HANDLE_MONITOR_PULL_NEAR_MAN_LT_END);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("MONITOR_PULL_NEAR_CARD_LT_END")) {
            Message msg = mHandler.obtainMessage(HANDLE_MONITOR_PULL_NEAR_CARD_LT_END);
            mHandler.sendMessage(msg);
        }

        if (((String) arg).equals("MONITOR_PULL_ACTION_LT_END")) {
            Message msg = mHandler.obtainMessage(HANDLE_MONITOR_PULL_ACTION_LT_END);
            mHandler.sendMessage(msg);
        }
    }

    public PushSyncGatewayDaemon getPushSyncGatewayDaemon() {
        return pushSyncGatewayDaemon;
    }

    public void setPushSyncGatewayDaemon(PushSyncGatewayDaemon pushSyncGatewayDaemon) {
        this.pushSyncGatewayDaemon = pushSyncGatewayDaemon;
    }

    @Override
    public void checkSyncGatewaySuccess() {
        // Saving success means a later onCreate skips the gateway check.
        myApp.saveSyncGatewayRegSuccess(true);
    }

    @Override
    public void checkSyncGatewayFail() {
        // Records the failure, then tries a fresh registration whose result comes back through
        // userRegSyncGatewaySuccess or userRegSyncGatewayFail.
        myApp.saveSyncGatewayRegSuccess(false);
        UserRegSyncGateway userRegSyncGateway = new UserRegSyncGateway();
        userRegSyncGateway.afterExecute = this;
        userRegSyncGateway.execute(new ProfileData[]{MyApp.profileData});
    }

    @Override
    public void userRegSyncGatewaySuccess() {
        // Records success, then tells the application that registration succeeded.
        myApp.saveSyncGatewayRegSuccess(true);
        myApp.sendRegSyncGatewaySuc();
    }

    @Override
    public void userRegSyncGatewayFail() {
        myApp.saveSyncGatewayRegSuccess(false);
    }

    /**
     * Drains MyApp.idList from the front. Each id for which hasSayAndTo is true gets a friend
     * record in iDatabase and, only if that save returns a document, a copy in allDatabase. An
     * exception is printed and the id is still removed, so the loop always ends. For example, with
     * ["a","b"] and only "b" matching, one friend record is written and the list ends empty.
     */
    public synchronized void checkAndMakeFriend() {
        while (MyApp.idList.size() > 0) {
            String targetUserId = MyApp.idList.get(0);

            if (HelloQueries.hasSayAndTo(allDatabase, targetUserId) == true) {
                ZzFriendData friendData = new ZzFriendData();
                friendData.setWhoadd_userid(MyApp.profileData.getUser_id());
                friendData.setFriend_userid(targetUserId);
                friendData.setFriend_userid_md5(Md5Util.md5(targetUserId));

                try {
                    Document r = FriendStore.saveFriend(iDatabase, allDatabase, friendData);
                    if (r != null) {
                        FriendStore.saveFriend(allDatabase, allDatabase, friendData);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Removal happens after processing, whatever the outcome, so a failing id is not
            // retried by this loop.
            MyApp.idList.remove(0);
        }

        //After proccesing all the targetUserId in list above, process doc in allhello database
        List<String> currentList = HelloQueries.listToIds(allDatabase, MyApp.profileData.getUser_id(), 1);
        while (currentList.size() > 0) {
            String _id = currentList.get(0);
            Document doc = allDatabase.getExistingDocument(_id);

            // Ids whose document no longer exists are skipped, but they are still removed from the
            // working list.
            if (doc != null) {
                String targetUserId = doc.getProperty("sayhello_user_id").toString();

                if (HelloQueries.hasSayAndTo(allDatabase, targetUserId) == true) {
                    ZzFriendData friendData = new ZzFriendData();
                    friendData.setWhoadd_userid(MyApp.profileData.getUser_id());
                    friendData.setFriend_userid(targetUserId);
                    friendData.setFriend_userid_md5(Md5Util.md5(targetUserId));

                    try {
                        Document r = FriendStore.saveFriend(iDatabase, allDatabase, friendData);
                        if (r != null) {
                            FriendStore.saveFriend(allDatabase, allDatabase, friendData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            currentList.remove(0);
        }
    }

    /**
     * Unlike the other pull cases, an existing client is reused and a new pull for
     * MyApp.currentKey is issued on every call.
     */
    public void doGetCardAction() {
        if (pullNearCardActionClient == null) {
            pullNearCardActionClient = new PullNearCardActionClient(getApplication());
        }

        pullNearCardActionClient.pullNearCardActionData(MyApp.currentKey);
    }

    public void doUpdateActionNumForI() {
        // Creates the host daemon on demand, even when sync is not ready and initHostDaemon has
        // not run.
        if (hostUpdateDBDaemon == null) {
            hostUpdateDBDaemon = new HostUpdateDBDaemon(getApplication());
        }

        hostUpdateDBDaemon.doUpdateActionNumber();
    }

    public void doMonPullNearManLTEnd() {
        if (pullNearManClient != null) {
            pullNearManClient.stopself();
        } else {
            myApp.sendFinishedGetNearMan();
        }
    }

    /**
     * Same stop-or-report pattern as doMonPullNearManLTEnd, for the near-card client.
     */
    public void doMonPullNearCardLTEnd() {
        if (pullNearCardClient != null) {
            pullNearCardClient.stopself();
        } else {
            myApp.sendFinishedNearbyCard();
        }
    }

    /**
     * Same stop-or-report pattern, for the card-action client.
     */
    public void doMonPullActionLTEnd() {
        if (pullNearCardActionClient != null) {
            pullNearCardActionClient.stopself();
        } else {
            myApp.sendFinishedGetCardAction();
        }
    }

}
