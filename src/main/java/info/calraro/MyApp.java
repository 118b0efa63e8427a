/*
 * Android application class that holds process-wide state and serves as a hub for broadcasting
 * messages. onCreate sets up crash, analytics and feedback reporting and installs a crash handler
 * that chains to the previous one. It then records the host role and reads the saved username to
 * choose a register or travel user state, which moves the network phase to NEED_INTERNET or
 * NEED_WIFI. Much of the state sits in public static flags and maps that other classes read and
 * write directly, and checkAllReady combines six readiness flags to start a host Wi-Fi scan.
 * Listeners register as ChangeListeners, and the send* methods broadcast fixed String messages to
 * them. Three service binders are bound by checkin2 and torn down by shutdownServices or
 * unbindServices.
 */
package info.calraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.dataobject.ProfileData;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;
import info.calraro.support.model.LoopStatus;
import info.calraro.log.CoreLogWriter;
import info.calraro.log.FileLocation;
import info.calraro.log.TimedFileEntry;
import info.calraro.service.database.services.CouchbaseCommonServiceBinder;
import info.calraro.service.host.manager.HostServiceBinder;
import info.calraro.service.lbs.LbsServiceBinder;
import info.calraro.service.lbs.LocationInfo;
import info.calraro.service.lbs.NearPerson;
import info.calraro.service.network.NetworkCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Implements Subscribable through addObserver2 and removeObserver; notifyObservers2 is private, so
 * outside code triggers broadcasts only through the public methods that call it.
 */
public class MyApp extends MultiDexApplication implements Subscribable {
    public static Boolean debugEnabled = false;
    /**
     * onCreate installs the StrictMode policies only when this is false, and it passes the inverse
     * of this value to the analytics agent's debug mode.
     */
    public static final Boolean strictModeEnabled = true;
    public static final Boolean lbsEnabled = false;
    /**
     * checkAllReady starts the host Wi-Fi scan only while this is false.
     */
    public static final Boolean wifiScanEnabled = false;
    private static final int HANDLER_MSG_ID = 1;

    /**
     * These Build values are read once when the class initialises and are final for the life of
     * the process.
     */
    public static final String deviceModel = Build.MODEL;
    public static final String deviceBrand = Build.BRAND;
    public static final String androidRelease = Build.VERSION.RELEASE;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * The API level M is the threshold that onCreate compares sdkVersion against when it sets
     * tempFlag.
     */
    public static final int sdkVersionMin = Build.VERSION_CODES.M;
    /**
     * Set once in onCreate: true when the device runs API level M or lower, false above it; it is
     * one of the six flags checkAllReady requires.
     */
    private static boolean tempFlag = false;
    /**
     * Raised by loginOrRegister when a saved username exists; checkAllReady also requires it.
     */
    private static boolean pullFlag = false;
    private static boolean scanFlag = false;
    /**
     * These readiness flags have plain static setters and getters, and checkAllReady is where they
     * are combined.
     */
    private static boolean hostReadyFlag = false;
    private static boolean wifiReadyFlag = false;
    private static boolean lbsReadyFlag = false;
    /**
     * enterNeedInternet clears both registering and syncReady and enterNeedWifi sets both;
     * confirmLogin acts only while syncReady is true.
     */
    public static Boolean registering = false;
    public static Boolean loggedInFlag = false;
    public static Boolean syncReady = false;
    /**
     * Toggled by markBusy and markIdle and read through isBusy.
     */
    private static boolean busyFlag = false;

    public static final int maxRetryCount = 6;
    public static final int nearManPageSize = 30;
    public static final int nearCardPageSize = 30;
    public static Boolean travelling;
    public static boolean startedFlag = false;
    public static final String bigPhotoDir = "bigphoto";
    public static final String bigPhotoSmallDir = "bigphoto_s";
    public static final String cardImageDir = "cardimage";
    /**
     * Two hours in milliseconds: 1000 × 60 × 60 × 2 = 7,200,000.
     */
    public static final int locationIntervalMs = 1000 * 60 * 60 * 2;


    /**
     * Set by loginOrRegister to USER_REGISTER when no username is saved and to USER_TRAVEL when
     * one is; onCreate branches on it.
     */
    public static UserState userState = null;
    /**
     * Each binder is created and bound lazily by its bind method, then killed and set to null by
     * shutdownServices or unbindServices, so null means not bound and a later bind call creates a
     * new one.
     */
    private CouchbaseCommonServiceBinder couchbaseService;
    private HostServiceBinder hostService;
    private LbsServiceBinder lbsService;
    /**
     * Set at startup to NEED_INTERNET or NEED_WIFI, depending on the user state; other phases are
     * written through setNetworkPhase.
     */
    public static NetworkCommon.NetworkServicePhase networkPhase;
    public static NetworkCommon.NetworkOperateStep networkStep;

    public static Map<String, String> stringCache = new HashMap<String, String>();
    public static Map<String, String> pathCache = new HashMap<String, String>();
    public static Map<String, Long> timestampCache = new HashMap<String, Long>();
    /**
     * Created fresh by initProfileState before loginOrRegister runs; enterNeedWifi copies the
     * saved user id and password into it.
     */
    public static ProfileData profileData;
    public static boolean profileInitialized, profileReady;

    public static Map<String, NearPerson> nearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> newNearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> oldNearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> shownNearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> cardNearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> actionNearManMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> friendNearManMap = new HashMap<String, NearPerson>();
    // The people the last location answer brought; handleComingPerson() sorts them out.
    public static Map<String, NearPerson> comingPersonMap = new HashMap<String, NearPerson>();
    /**
     * The same map object as comingPersonMap, not a copy: entries put or removed through either
     * name show up in both, but reassigning one field leaves the other pointing at the old map.
     */
    public static Map<String, NearPerson> comingManList = comingPersonMap;
    public static Map<String, NearPerson> knownPersonMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> metPersonMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> nearPersonMap = new HashMap<String, NearPerson>();
    public static Map<String, NearPerson> pulledNearManMap = new HashMap<String, NearPerson>();
    // The near people whose identities and cards the pulls fetch.
    public static Map<String, NearPerson> newNearMan = nearManMap;
    /**
     * Another alias of nearManMap, like newNearMan: all three names share one map until one of the
     * fields is reassigned.
     */
    public static Map<String, NearPerson> pendingNearCards = nearManMap;
    public static boolean allowPostLocation = true;
    public static boolean needBatchActionUpdate = false;
    public static boolean isNewDay = false;

    public static boolean firstRunFlag = true;
    public static boolean secondRunFlag = true;
    /**
     * setHostRole keeps a short history of roles: the current one, the one before it, and the one
     * before that.
     */
    public static HostRole previousHostRole = null;
    public static HostRole lastHostRole = null;
    public static HostRole currentHostRole = null;

    /**
     * loginOrRegister chooses between these two states, and onCreate maps them to the
     * NEED_INTERNET and NEED_WIFI phases.
     */
    public enum UserState {
        USER_REGISTER, USER_TRAVEL
    }

    public enum HostRole {
        BE_SERVER, BE_CLIENT, BE_PORT, BE_HOST
    }

    /**
     * Filled in onCreate from the application context and null before that.
     */
    public static String packageName = null;

    public static final String TAG = "MyApp";

    /**
     * Returned by the external-storage size methods when external storage isn't mounted.
     */
    public static final String ERROR_TEXT = "ERROR";

    public static LocationInfo currentLocation;

    @Override
    public void onCreate() {
        // The thread policy logs every detected violation, and the VM policy kills the process
        // when a SQLite object leaks; both are set only when strictModeEnabled is false.
        if (!strictModeEnabled) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        }
        // Policies set above are already in force during super.onCreate and the rest of startup.
        super.onCreate();

        // Crash reporting is initialised before installCrashHandler(), so the handler set there
        // passes each crash on to the default handler registered before it.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        installCrashHandler();

        // Analytics debug mode follows the inverse of strictModeEnabled, and the agent's automatic
        // activity-duration tracking is switched off.
        MobclickAgent.setDebugMode(!strictModeEnabled);
        MobclickAgent.openActivityDurationTrack(false);

        // The feedback SDK is initialised before its UI customisation map is applied.
        FeedbackAPI.initAnnoy(MyApp.this, "YOUR_FEEDBACK_APP_KEY");
        Map<String, String> uiCustomInfo = new HashMap<String, String>();
        uiCustomInfo.put("themeColor", "#ffcd00"); // 设置反馈页面主题色
        FeedbackAPI.setUICustomInfo(uiCustomInfo);

        Logger.log(TAG, "onCreate()");
        packageName = getApplicationContext().getPackageName();

        // currentHostRole starts null, so this first call records BE_HOST as current with no
        // earlier role.
        setHostRole(HostRole.BE_HOST);
        // Must run before loginOrRegister. In the travel case, enterNeedWifi writes the user id
        // and password into profileData, which would still be null without this call.
        initProfileState();

        // loginOrRegister sets one of the two user states on both of its paths, so exactly one of
        // the two branches below runs.
        this.loginOrRegister();
        if (UserState.USER_REGISTER == MyApp.getUserState()) {
            this.enterNeedInternet();
        }

        if (UserState.USER_TRAVEL == MyApp.getUserState()) {
            this.enterNeedWifi();
        }

        // The log directory is set up before the three writes just below, which put the same
        // device description into the general, network and error logs.
        CoreLogWriter.initLogDir(getApplicationContext());
        Logger.log(TAG, deviceModel + " - " + deviceBrand + " - " + androidRelease + " - " + sdkVersion);
        CoreLogWriter.logNet(deviceModel + " - " + deviceBrand + " - " + androidRelease + " - " + sdkVersion);
        CoreLogWriter.logError(deviceModel + " - " + deviceBrand + " - " + androidRelease + " - " + sdkVersion);

        // Example: on API 23 (M) the test 23 > 23 fails, so tempFlag becomes true; on API 24 it
        // becomes false.
        if (MyApp.sdkVersion > MyApp.sdkVersionMin) {
            MyApp.setTempFlag(false);
        } else {
            MyApp.setTempFlag(true);
        }
        createImageDirs();
        // Epoch milliseconds taken as the last step of startup; until then startTimeMs stays 0.
        startTimeMs = GregorianCalendar.getInstance().getTimeInMillis();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files into this context's class loader right after the base
        // context is attached, before any class in them is needed.
        MultiDex.install(this);
    }

    /**
     * Replaces the process-wide default uncaught exception handler and passes each crash on to the
     * previous one.
     * setDefaultUncaughtExceptionHandler throws SecurityException when a security manager forbids
     * it, and that case is only logged.
     */
    private static void installCrashHandler() {
        try {
            // The earlier handler is captured before it is replaced, so the new one can forward
            // crashes to it; if there was none, handling ends after logging.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Logger.log("zzfzz Uncaught Exception detected in thread {} 1", thread.toString() + ex.toString());
                    CoreLogWriter.logInfo("zzfzz Uncaught Exception detected in thread {} -> 1" + thread.toString() + ex.toString());
                    // Only Exception subclasses reach logException; an Error such as
                    // OutOfMemoryError is recorded only through the two text lines above.
                    if (ex instanceof Exception) {
                        CoreLogWriter.logException((Exception) ex);
                    }
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        } catch (SecurityException e) {
            Logger.log("zzfzz Could not set the Default Uncaught Exception Handler ", "-> 2" + e.toString());
            CoreLogWriter.logInfo("zzfzz Could not set the Default Uncaught Exception Handler -> 2 " + e.toString());
            CoreLogWriter.logException(e);
        }
    }


    /**
     * Gives each process an empty ProfileData with both profile flags cleared.
     */
    private void initProfileState() {
        profileData = new ProfileData();
        profileInitialized = false;
        profileReady = false;
    }

    /**
     * Chooses the user state from the username saved in the preferences file named by
     * R.string.perfname. The session API object is made once by ServiceFactory and reused. With no
     * username, autologin is switched off and the state becomes USER_REGISTER. Otherwise autologin
     * is switched on, the name is passed to the session API, the state becomes USER_TRAVEL and
     * pullFlag is raised. A later call, as in onSyncGatewayPulled, overwrites these same values.
     */
    public void loginOrRegister() {
        if (cacheBinder == null) {
            this.cacheBinder = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
        }
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                getString(R.string.perfname), MODE_PRIVATE);
        String user = prefs.getString(getString(R.string.username), null);
        if (user == null) {
            this.cacheBinder.setAutoLogin(this.getApplicationContext(), false);
            MyApp.setUserState(MyApp.UserState.USER_REGISTER);
        } else {
            this.cacheBinder.setAutoLogin(this.getApplicationContext(), true);
            this.cacheBinder.saveUsername(this.getApplicationContext(), user);
            MyApp.setUserState(MyApp.UserState.USER_TRAVEL);
            MyApp.setPullFlag(true);
        }
    }

    /**
     * Writes the same key in the same file as saveSyncGatewayRegSuccess; commit writes
     * synchronously before it returns.
     */
    public void setSyncGatewayRegSuccess(Boolean value) {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                getString(R.string.perfname), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.syncgatewayregsuccess), value);
        editor.commit();
    }


    /**
     * Registration path: clears registering and syncReady so that confirmLogin sends nothing, then
     * sets the phase to NEED_INTERNET.
     */
    private void enterNeedInternet() {
        MyApp.registering = false;
        MyApp.syncReady = false;
        MyApp.setNetworkPhase(NetworkCommon.NetworkServicePhase.NEED_INTERNET);
    }

    /**
     * Travel path: getString returns null for a missing key, and whatever it returns is handed to
     * the profile setters. Raising syncReady afterwards lets confirmLogin broadcast.
     */
    public void enterNeedWifi() {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                getString(R.string.perfname), MODE_PRIVATE);
        String userId = prefs.getString(getString(R.string.username), null);
        String password = prefs.getString(getString(R.string.password), null);
        MyApp.profileData.setUser_id(userId);
        MyApp.profileData.setPassword(password);

        MyApp.registering = true;
        MyApp.syncReady = true;

        MyApp.setNetworkPhase(NetworkCommon.NetworkServicePhase.NEED_WIFI);
    }

    /**
     * After this, the next loginOrRegister finds no username and falls back to USER_REGISTER.
     */
    public void clearCredentials() {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                getString(R.string.perfname), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getString(R.string.username));
        editor.remove(getString(R.string.password));
        editor.commit();
    }

    /**
     * Creates images, images/bigphoto and images/cardpics under the app's external files
     * directory. mkdir creates only one level, so each parent is made before its child. An
     * exception on either of the first two returns before the rest are attempted.
     */
    private void createImageDirs() {
        File imagesDir = new File(getExternalFilesDir(null) + "/images");
        if (!imagesDir.exists()) {
            try {
                imagesDir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        File pir2 = new File(getExternalFilesDir(null) + "/images" + "/" + bigPhotoDir);
        if (!pir2.exists()) {
            try {
                pir2.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        File pir3 = new File(getExternalFilesDir(null) + "/" + "images" + "/" + "cardpics");
        if (!pir3.exists()) {
            try {
                pir3.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listeners receive APPLICATION_QUIT_EVENT before any binder is killed; unbindServices
     * performs the same teardown without sending that message.
     */
    public void shutdownServices() {
        notifyObservers2(APPLICATION_QUIT_EVENT);
        if (couchbaseService != null) {
            couchbaseService.doKillService();
            couchbaseService = null;

        }

        if (hostService != null) {
            hostService.doKillService();
            hostService = null;
        }

        if (lbsService != null) {
            lbsService.doKillService();
            lbsService = null;
        }
    }

    /**
     * Does nothing while the binder field is already set, so repeated calls bind only once.
     */
    private void bindCouchbaseService() {
        if (this.couchbaseService == null) {
            this.couchbaseService = new info.calraro.service.database.services.CouchbaseCommonServiceBinder(getApplicationContext());
            this.couchbaseService.doBindService();
        }
    }

    private void bindHostService() {
        if (this.hostService == null) {
            this.hostService = new info.calraro.service.host.manager.HostServiceBinder(getApplicationContext());
            this.hostService.doBindService();
        }
    }

    private void bindLbsService() {
        if (this.lbsService == null) {
            this.lbsService = new info.calraro.service.lbs.LbsServiceBinder(getApplicationContext());
            this.lbsService.doBindService();
        }
    }

    public void unbindServices() {
        if (this.couchbaseService != null) {
            this.couchbaseService.doKillService();
            this.couchbaseService = null;
        }
        if (this.hostService != null) {
            this.hostService.doKillService();
            this.hostService = null;
        }
        if (this.lbsService != null) {
            this.lbsService.doKillService();
            this.lbsService = null;
        }
    }

    /**
     * Binds the database, host and location service binders in that order; repeat calls skip any
     * binder that is already set.
     */
    public void checkin2() {
        Logger.log(TAG, "checkin()");
        bindCouchbaseService();
        bindHostService();
        bindLbsService();
    }

    /**
     * Synchronized on this object. It reruns loginOrRegister so that a username saved since
     * startup switches the state to USER_TRAVEL and raises pullFlag before listeners receive
     * PULL_FINISHED_FROM_SYNC_GATEWAY.
     */
    public synchronized void onSyncGatewayPulled() {
        this.loginOrRegister();
        notifyObservers2(PULL_FINISHED_FROM_SYNC_GATEWAY);
    }

    public void startHostWifiScan() {
        CoreLogWriter.logNet("~~~Host启动Wifi开始扫描~~~");
        notifyObservers2(HOST_WIFI_SCAN);
    }

    public void updateProfileIdUi() {
        notifyObservers2(UPDATE_PROFILEID_UI);
    }

    /**
     * 判断外部存储器是否可用
     */
    public static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
        // unavailable here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 获得内部存储器可用空间
     */
    public static String getFreeDataSize() {
        // Block size and available-block count are held in longs, so their product is computed in
        // 64 bits. Example: 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000 bytes, beyond
        // int range, formatted as "3,906MB".
        String dir = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(dir);
        long bsize = stat.getBlockSize();
        long available = stat.getAvailableBlocks();
        return formatSize(available * bsize);
    }

    /**
     * 获得内部存储器总空间
     */
    public static String getTotalDataSize() {
        // The same calculation as getFreeDataSize, using the total block count instead of the
        // available one.
        String dir = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(dir);
        long bsize = stat.getBlockSize();
        long total = stat.getBlockCount();
        return formatSize(total * bsize);
    }

    /**
     * 获得外部存储器可以空间
     */
    public static String getFreeExternalSize() {
        // Starts as ERROR_TEXT, which is returned unchanged when external storage isn't mounted.
        String size = ERROR_TEXT;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long bsize = stat.getBlockSize();
            long available = stat.getAvailableBlocks();
            size = formatSize(available * bsize);
        }
        return size;
    }

    /**
     * 获得外部存储器总空间
     */
    public static String getTotalExternalSize() {
        // Like getFreeExternalSize, but multiplies the total block count; it also returns
        // ERROR_TEXT when storage isn't mounted.
        String size = ERROR_TEXT;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long bsize = stat.getBlockSize();
            long total = stat.getBlockCount();
            size = formatSize(total * bsize);
        }
        return size;
    }

    /**
     * Formats a byte count as KB or MB with thousands separators.
     */
    public static String formatSize(long size) {
        // Each step is an integer division by 1024, and MB is the largest unit. Trace for
        // 1,500,000,000: KB gives 1,464,843, MB gives 1,430, and the result is "1,430MB". Values
        // under 1024 keep no suffix, so 512 gives "512".
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted every three digits counting from the right. The loop stops before
        // offset 0, so there is no leading comma: "123456" gets one comma at offset 3 and then
        // ends.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    /**
     * Accessed under this object's monitor in addObserver2, removeObserver and the snapshot step
     * of notifyObservers2.
     */
    private List<ChangeListener> observers = new ArrayList<ChangeListener>();

    @Override
    public synchronized void addObserver2(ChangeListener obs) {
        Logger.log(TAG, "addObserver(" + obs + ")");

        // indexOf compares with equals, so a listener that is already present is not added again
        // and receives each message only once.
        if (this.observers.indexOf(obs) < 0) {
            this.observers.add(obs);
        }

    }

    @Override
    public synchronized void removeObserver(ChangeListener obs) {
        Logger.log(TAG, "deleteObserver(" + obs + ")");
        // Removes the first equal entry; removing a listener that was never added leaves the list
        // unchanged.
        this.observers.remove(obs);
    }

    /**
     * The list is copied under the lock and the listeners run outside it, on the caller's thread.
     * An update that adds or removes listeners therefore doesn't change the loop in progress, and
     * a listener added during the loop receives only later messages.
     */
    private void notifyObservers2(Object msg) {
        Logger.log(TAG, "notifyObservers(" + msg + ")");
        List<ChangeListener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<ChangeListener>(this.observers);
        }
        for (ChangeListener observer : snapshot) {
            Logger.log(TAG, "notify observer = " + observer);
            observer.update(this, msg);
        }
    }

    /**
     * Uses the preferences file "myApp", which is separate from the file named by
     * R.string.perfname.
     */
    public void clearTempImages() {
        getSharedPreferences("myApp", MODE_PRIVATE).edit().remove("pref_temp_images").commit();
    }

    public static boolean isBusy() {
        return busyFlag;
    }

    /**
     * Sets the busy flag and logs its new value; markIdle does the reverse.
     */
    public static void markBusy() {
        busyFlag = true;
        Logger.log(TAG, String.valueOf(busyFlag));
    }

    public static void markIdle() {
        busyFlag = false;
        Logger.log(TAG, String.valueOf(busyFlag));
    }

    public static NetworkCommon.NetworkServicePhase getNetworkPhase() {
        return networkPhase;
    }

    public static void setNetworkPhase(NetworkCommon.NetworkServicePhase networkPhase) {
        MyApp.networkPhase = networkPhase;
    }

    public static NetworkCommon.NetworkOperateStep getNetworkStep() {
        return networkStep;
    }

    public static void setNetworkStep(NetworkCommon.NetworkOperateStep networkStep) {
        MyApp.networkStep = networkStep;
    }

    public static UserState getUserState() {
        return userState;
    }

    public static void setUserState(UserState userState) {
        MyApp.userState = userState;
    }

    /**
     * The history shifts only when the role changes. Example: with BE_HOST current, passing
     * BE_CLIENT moves the old last role to previous and BE_HOST to last, and makes BE_CLIENT
     * current; passing BE_CLIENT again changes nothing. Concurrent calls are serialised on the
     * class lock.
     */
    public static synchronized void setHostRole(HostRole currentHostRole) {
        if ((MyApp.currentHostRole == null) || (!MyApp.currentHostRole.equals(currentHostRole))) {
            MyApp.previousHostRole = MyApp.lastHostRole;
            MyApp.lastHostRole = MyApp.currentHostRole;
            MyApp.currentHostRole = currentHostRole;
        }
    }

    /**
     * Broadcasts UI_LOGIN_CONFIRM_MSG only while syncReady is true; enterNeedWifi sets that flag
     * and enterNeedInternet clears it.
     */
    public void confirmLogin() {
        synchronized (MyApp.syncReady) {
            if (MyApp.syncReady) {
                notifyObservers2(UI_LOGIN_CONFIRM_MSG);
            }
        }
    }

    public static boolean isScanFlag() {
        return scanFlag;
    }

    public static void setScanFlag(boolean scanFlag) {
        MyApp.scanFlag = scanFlag;
    }

    public static boolean isPullFlag() {
        return pullFlag;
    }

    public static void setHostReady(boolean hostReadyFlag) {
        MyApp.hostReadyFlag = hostReadyFlag;
    }

    public static boolean isHostReady() {
        return hostReadyFlag;
    }

    public static void setWifiReady(boolean wifiReadyFlag) {
        MyApp.wifiReadyFlag = wifiReadyFlag;
    }

    public static boolean isWifiReady() {
        return wifiReadyFlag;
    }

    public static void setLbsReady(boolean lbsReadyFlag) {
        MyApp.lbsReadyFlag = lbsReadyFlag;
    }

    public static boolean isLbsReady() {
        return lbsReadyFlag;
    }

    public static boolean isTempFlag() {
        return tempFlag;
    }

    public static void setPullFlag(boolean pullFlag) {
        MyApp.pullFlag = pullFlag;
    }

    public static void setTempFlag(boolean tempFlag) {
        MyApp.tempFlag = tempFlag;
    }

    /**
     * All six flags must be true before anything happens. While tempFlag keeps the value set at
     * startup, this can pass only on devices at API level M or lower. The scan then starts only if
     * wifiScanEnabled is false.
     */
    public void checkAllReady() {
        if (MyApp.isTempFlag() && MyApp.isLbsReady() && MyApp.isWifiReady() &&
                MyApp.isHostReady() && MyApp.isScanFlag() && MyApp.isPullFlag()) {
            if (!MyApp.wifiScanEnabled) {
                this.startHostWifiScan();
            }
        }
    }

    /**
     * Each send* method below broadcasts one fixed message constant to every registered listener,
     * synchronously on the caller's thread.
     */
    public void sendComingManList() {
        notifyObservers2(COMING_MAN_LIST_MSG);
    }

    public void sendFetchNearbyManIds() {
        notifyObservers2(FETCH_NEARBY_MAN_IDS_MSG);
    }

    public void sendComingNearbyCard() {
        notifyObservers2(COMING_NEARBY_CARD_MSG);
    }

    public void sendFetchSomeoneCard() {
        notifyObservers2(FETCH_SOMEONE_CARD_MSG);
    }

    public void sendFinishedNearbyCard() {
        notifyObservers2(FINISHED_NEARBY_CARD_MSG);
    }

    public void sendCheckMakeFriend() {
        notifyObservers2(CHECK_MAKE_FRIEND_MSG);
    }

    public void sendGetNearManId() {
        notifyObservers2(GET_NEAR_MAN_ID_MSG);
    }

    public void sendFinishedGetNearMan() {
        notifyObservers2(FINISHED_GET_NEAR_MAN_MSG);
    }

    public void sendNoNearMan() {
        notifyObservers2(NO_NEAR_MAN_MSG);
    }

    public void sendNoNewNearMan() {
        notifyObservers2(NO_NEW_NEAR_MAN_MSG);
    }

    public void sendDialogGetNearMan() {
        notifyObservers2(DIALOG_GET_NEAR_MAN_MSG);
    }

    public void sendDialogFinishedGetNearMan() {
        notifyObservers2(DIALOG_FINISHED_GET_NEAR_MAN_MSG);
    }

    public void sendDialogGetNearCard() {
        notifyObservers2(DIALOG_GET_NEAR_CARD_MSG);
    }

    public void sendDialogFinishedGetNearCard() {
        notifyObservers2(DIALOG_FINISHED_GET_NEAR_CARD_MSG);
    }

    public void sendGetCardAction() {
        notifyObservers2(GET_CARD_ACTION_MSG);
    }

    public void sendFinishedGetCardAction() {
        notifyObservers2(FINISHED_GET_CARD_ACTION_MSG);
    }

    public void sendFinishedEditId() {
        notifyObservers2(FINISHED_EDIT_ID_MSG);
    }

    public void sendRegSyncGatewaySuc() {
        notifyObservers2(REG_SYNC_GATEWAY_SUC_MSG);
    }

    public void sendMonitorPullIdForI() {
        notifyObservers2(MONITOR_PULL_ID_FOR_I);
    }

    public void sendCancelMonitorPullIdForI() {
        notifyObservers2(CANCEL_MONITOR_PULL_ID_FOR_I);
    }

    public void sendMonitorPullIdForAll() {
        notifyObservers2(MONITOR_PULL_ID_FOR_ALL);
    }

    public void sendCancelMonitorPullIdForAll() {
        notifyObservers2(CANCEL_MONITOR_PULL_ID_FOR_ALL);
    }

    public void sendMonitorPullAction() {
        notifyObservers2(MONITOR_PULL_ACTION);
    }

    public void sendCancelMonitorPullAction() {
        notifyObservers2(CANCEL_MONITOR_PULL_ACTION);
    }

    public void sendMonitorPullActionLtEnd() {
        notifyObservers2(MONITOR_PULL_ACTION_LT_END);
    }

    public void sendMonitorPullNearMan() {
        notifyObservers2(MONITOR_PULL_NEAR_MAN);
    }

    public void sendCancelMonitorPullNearMan() {
        notifyObservers2(CANCEL_MONITOR_PULL_NEAR_MAN);
    }

    public void sendMonitorPullNearManLtEnd() {
        notifyObservers2(MONITOR_PULL_NEAR_MAN_LT_END);
    }

    public void sendMonitorPullNearCard() {
        notifyObservers2(MONITOR_PULL_NEAR_CARD);
    }

    public void sendCancelMonitorPullNearCard() {
        notifyObservers2(CANCEL_MONITOR_PULL_NEAR_CARD);
    }

    public void sendMonitorPullNearCardLtEnd() {
        notifyObservers2(MONITOR_PULL_NEAR_CARD_LT_END);
    }

    public void sendUpdateActionNumForI() {
        notifyObservers2(UPDATE_ACTION_NUM_FOR_I);
    }

    public void sendLocationErr() {
        notifyObservers2(LOCATION_ERR);
    }

    /**
     * Writes the same key in the same file as setSyncGatewayRegSuccess.
     */
    public void saveSyncGatewayRegSuccess(boolean val) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.perfname), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.syncgatewayregsuccess), val);
        editor.commit();
    }

    /**
     * Reads the flag that the two save methods write, and returns false when that key has never
     * been written.
     */
    public boolean isSyncGatewayRegSuccess() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.perfname), MODE_PRIVATE);
        Boolean value = prefs.getBoolean(getString(R.string.syncgatewayregsuccess), false);
        return prefs.getBoolean(getString(R.string.syncgatewayregsuccess), false);
    }

    public static Map<String, LoopStatus> recordMap = new HashMap<String, LoopStatus>();
    public static Queue<String> idQueue = new LinkedList<String>();
    /**
     * A TreeMap keyed by Long, so iteration runs in ascending key order and floor or ceiling
     * lookups find the nearest key; eventsByTimeSecondary behaves the same way.
     */
    public static NavigableMap<Long, FileLocation> eventsByTime = new TreeMap<Long, FileLocation>();
    public static Map<String, String> valueCache = new HashMap<String, String>();
    public static List<FileLocation> pendingEvents = new ArrayList<FileLocation>();
    public static Queue<FileLocation> pendingEventQueue = new LinkedList<FileLocation>();
    public static HashMap<Long, String> timeNameMap = new HashMap<Long, String>();
    public static NavigableMap<Long, FileLocation> eventsByTimeSecondary = new TreeMap<Long, FileLocation>();

    public static Map<String, List<Long>> timeIdsMap = new HashMap<String, List<Long>>();
    public static Map<String, List<TimedFileEntry>> itemsMap = new HashMap<String, List<TimedFileEntry>>();
    public static Map<String, String> nameCache = new HashMap<String, String>();

    public static List<String> idList = new ArrayList<String>();
    public static List<String> idListSecondary = new ArrayList<String>();

    public static List<String> stringList = new ArrayList<String>();
    /**
     * Zero until onCreate ends, and then the epoch-millisecond time recorded at that point.
     */
    public static Long startTimeMs = 0l;

    public static String currentKey = "";
    public static String currentValue = "";
    public static Boolean monitorPullNearCardFlag = false;
    public static Boolean pullFinishedFlag = false;
    public static Boolean monitorPullActionFlag = false;
    public static Boolean monitorPullIdForAllFlag = false;
    public static Boolean monitorPullIdForIFlag = false;
    public static Boolean monitorPullNearManFlag = false;

    /**
     * Each message value equals its constant name. Listeners receive it as the Object argument of
     * update and can match it against these constants.
     */
    public static final String PULL_FINISHED_FROM_SYNC_GATEWAY = "PULL_FINISHED_FROM_SYNC_GATEWAY";
    public static final String APPLICATION_QUIT_EVENT = "APPLICATION_QUIT_EVENT";
    public static final String HOST_WIFI_SCAN = "HOST_WIFI_SCAN";
    public static final String UPDATE_PROFILEID_UI = "UPDATE_PROFILEID_UI";
    public static final String UI_LOGIN_CONFIRM_MSG = "UI_LOGIN_CONFIRM_MSG";
    public static final String COMING_MAN_LIST_MSG = "COMING_MAN_LIST_MSG";
    public static final String FETCH_NEARBY_MAN_IDS_MSG = "FETCH_NEARBY_MAN_IDS_MSG";
    public static final String COMING_NEARBY_CARD_MSG = "COMING_NEARBY_CARD_MSG";
    public static final String FETCH_SOMEONE_CARD_MSG = "FETCH_SOMEONE_CARD_MSG";
    public static final String FINISHED_NEARBY_CARD_MSG = "FINISHED_NEARBY_CARD_MSG";
    public static final String CHECK_MAKE_FRIEND_MSG = "CHECK_MAKE_FRIEND_MSG";
    public static final String GET_NEAR_MAN_ID_MSG = "GET_NEAR_MAN_ID_MSG";
    public static final String FINISHED_GET_NEAR_MAN_MSG = "FINISHED_GET_NEAR_MAN_MSG";

    public static final String NO_NEAR_MAN_MSG = "NO_NEAR_MAN_MSG";
    public static final String NO_NEW_NEAR_MAN_MSG = "NO_NEW_NEAR_MAN_MSG";
    public static final String DIALOG_GET_NEAR_MAN_MSG = "DIALOG_GET_NEAR_MAN_MSG";
    public static final String DIALOG_FINISHED_GET_NEAR_MAN_MSG = "DIALOG_FINISHED_GET_NEAR_MAN_MSG";
    public static final String DIALOG_GET_NEAR_CARD_MSG = "DIALOG_GET_NEAR_CARD_MSG";
    public static final String DIALOG_FINISHED_GET_NEAR_CARD_MSG = "DIALOG_FINISHED_GET_NEAR_CARD_MSG";
    public static final String GET_CARD_ACTION_MSG = "GET_CARD_ACTION_MSG";
    public static final String FINISHED_GET_CARD_ACTION_MSG = "FINISHED_GET_CARD_ACTION_MSG";
    public static final String FINISHED_EDIT_ID_MSG = "FINISHED_EDIT_ID_MSG";
    public static final String REG_SYNC_GATEWAY_SUC_MSG = "REG_SYNC_GATEWAY_SUC_MSG";
    public static final String MONITOR_PULL_ID_FOR_I = "MONITOR_PULL_ID_FOR_I";
    public static final String CANCEL_MONITOR_PULL_ID_FOR_I = "CANCEL_MONITOR_PULL_ID_FOR_I";
    public static final String MONITOR_PULL_ID_FOR_ALL = "MONITOR_PULL_ID_FOR_ALL";
    public static final String CANCEL_MONITOR_PULL_ID_FOR_ALL = "CANCEL_MONITOR_PULL_ID_FOR_ALL";
    public static final String MONITOR_PULL_ACTION = "MONITOR_PULL_ACTION";
    public static final String CANCEL_MONITOR_PULL_ACTION = "CANCEL_MONITOR_PULL_ACTION";
    public static final String MONITOR_PULL_ACTION_LT_END = "MONITOR_PULL_ACTION_LT_END";
    public static final String MONITOR_PULL_NEAR_MAN = "MONITOR_PULL_NEAR_MAN";
    public static final String CANCEL_MONITOR_PULL_NEAR_MAN = "CANCEL_MONITOR_PULL_NEAR_MAN";
    public static final String MONITOR_PULL_NEAR_MAN_LT_END = "MONITOR_PULL_NEAR_MAN_LT_END";
    public static final String MONITOR_PULL_NEAR_CARD = "MONITOR_PULL_NEAR_CARD";
    public static final String CANCEL_MONITOR_PULL_NEAR_CARD = "CANCEL_MONITOR_PULL_NEAR_CARD";
    public static final String MONITOR_PULL_NEAR_CARD_LT_END = "MONITOR_PULL_NEAR_CARD_LT_END";
    public static final String UPDATE_ACTION_NUM_FOR_I = "UPDATE_ACTION_NUM_FOR_I";
    public static final String LOCATION_ERR = "LOCATION_ERR";

    /**
     * Created on the first loginOrRegister call by ServiceFactory and reused after that.
     */
    private UserSessionApi cacheBinder;

    public static final int MSG_WHAT_DEFAULT = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, and
     * handleMessage has only a default branch, so every message is dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

}
