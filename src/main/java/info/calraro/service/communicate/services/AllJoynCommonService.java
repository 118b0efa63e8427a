/*
 * Runs an Android service that owns the AllJoyn bus attachment and starts and stops the
 * dispatcher, ship and light worker threads for each exchange loop. Bus binding and startup go
 * through a background HandlerThread, while string events arriving through update() become message
 * codes posted to a main handler. Otto events drive the loop: a loop start event rebuilds the
 * light threads, and the light and client-ship finished events reset the mode to BE_HOST, shut
 * their workers down and post a host-side follow-up event. AlarmManager alarms of 60, 30 and 180
 * seconds, with request codes 2000 to 2002, pace user cleanup, the next server-ship loop and the
 * light lifetime. Each startUp method only creates a thread when its field or map entry is null,
 * so the matching shutDown methods, which null those references, must run first to get fresh
 * threads.
 */
package info.calraro.service.communicate.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bellebex.main.Logger;
import com.google.gson.Gson;

import info.calraro.BeMode;
import info.calraro.ErrorType;
import info.calraro.MyApp;
import info.calraro.common.events.AppStateEvent;
import info.calraro.core.EventListener;
import info.calraro.core.EventSource;
import info.calraro.core.events.CSOneLoopFinishedEvent;
import info.calraro.core.events.SLOneLoopFinishedEvent;
import info.calraro.core.events.SSNextLoopUpEvent;
import info.calraro.core.events.SSOneLoopFinishedEvent;
import info.calraro.core.events.SSOneLoopStartEvent;
import info.calraro.core.events.ServerShipStateEvent;
import info.calraro.core.stats.StatsSender;
import info.calraro.provider.AppComponent;
import info.calraro.provider.BusProvider;
import info.calraro.service.communicate.BusState;
import info.calraro.service.communicate.CommuConnectionListener;
import info.calraro.service.communicate.ConnectionType;
import info.calraro.service.communicate.DiscoveryState;
import info.calraro.service.communicate.LoopState;
import info.calraro.service.communicate.bus.DbexBusObject;
import info.calraro.service.communicate.dispatch.Dispatcher;
import info.calraro.service.communicate.events.CSOneLoopFinishedToCommuEvent;
import info.calraro.service.communicate.events.SLOneLoopFinishedToCommuEvent;
import info.calraro.service.communicate.events.ServerLightDaemonStopEvent;
import info.calraro.service.communicate.events.UserCleanEvent;
import info.calraro.service.communicate.model.PeerStats;
import info.calraro.service.network.events.HostNextLoopUpEvent;
import info.calraro.service.network.events.HostOneLoopFinishedEvent;
import info.calraro.service.network.events.NetServicePauseEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.Status;

/**
 * 管理AllJoyn总线、dispatcher线程以及ship/light相关线程和闹钟的服务。
 * <br>通过update()收到的字符串事件会被转换成消息交给主线程Handler处理。
 * */
public class AllJoynCommonService extends Service implements EventListener, info.calraro.service.communicate.CommuConnectionListener, WifiApSwitchListener {
    public static final String TAG = "AllJoynCommonService";
    /**
     * Message codes handed to the main handler by update() and the scheduling methods. Several
     * names share a value, for example MSG_AS_WIFI and MSG_AS_WIFI_ALT are both 20, so the handler
     * sees the same code for either name.
     */
    private static final int MSG_APPLICATION_QUIT = 0;

    private static final int MSG_CODE_1 = 1;
    private static final int MSG_CODE_30_ALT = 30;
    private static final int MSG_ONLIGHT_TRANSFERDAEMON_READY_ALT = 31;
    private static final int MSG_ONSHIP_TRANSFERDAEMON_READY_ALT = 32;
    private static final int MSG_ONSHIP_COMMUSTARTER_READY_ALT = 33;
    private static final int MSG_DISPATCHER_READY_ALT = 34;
    private static final int MSG_CLIENTSHIP_ONELOOP_FINISHED_ALT = 35;
    private static final int MSG_SERVERSHIP_ONELOOP_FINISHED_ALT = 36;
    private static final int MSG_SLFREEUP_END_ALT = 37;
    private static final int MSG_WAIT_SL_ONELOOP_NONE_ALT = 38;
    @Deprecated
    private static final int MSG_CODE_39 = 39;
    private static final int MSG_CS_PREPARE_FILE_UPLOAD_ALT = 40;
    private static final int MSG_LIGHT_CANDIDATE_FILENAMELIST_ALT = 41;
    private static final int MSG_CS_UPDATE_UPLOADFILE_TS_ALT = 42;
    private static final int MSG_SHIP_CHECK_CANDIDATE_ALT = 43;
    private static final int MSG_LIGHT_PREPARE_DISTRIBUTE_ALT = 44;
    private static final int MSG_SL_AFTER_RECEIVE_HELLO_ALT = 45;
    private static final int MSG_SERVERSHIP_NEXTLOOP_CANCEL_ALT = 46;
    private static final int MSG_CODE_6 = 6;
    private static final int MSG_CODE_7 = 7;
    private static final int MSG_CODE_8 = 8;
    private static final int MSG_CODE_9 = 9;
    private static final int MSG_CODE_10 = 10;
    private static final int MSG_CODE_11 = 11;
    private static final int MSG_CODE_12 = 12;
    private static final int MSG_CODE_13 = 13;


    private static final int MSG_CODE_14 = 14;

    private static final int MSG_CODE_2 = 2;
    private static final int MSG_CODE_3 = 3;
    private static final int MSG_CODE_4 = 4;
    private static final int MSG_CODE_5 = 5;
    private static final int MSG_AS_WIFI = 20;
    private static final int MSG_AS_AP = 21;
    private static final int MSG_CLIENTSHIP_UPLOAD_FINISHED_CONFIRM = 22;
    private static final int MSG_LIGHT_GET_FILERECEIVE_ACK = 23;
    private static final int MSG_LIGHT_FINISH_ONELOOP_TO_PEER = 24;
    private static final int MSG_CLIENTSHIP_ONEFILE_UPLOAD_ACK = 15;
    private static final int MSG_AS_WIFI_ALT = 20;
    private static final int MSG_AS_AP_ALT = 21;
    private static final int MSG_CLIENTSHIP_UPLOAD_CONFIRM_ALT = 22;
    private static final int MSG_LIGHT_ACK_ALT = 23;
    private static final int MSG_LIGHT_FINISH_ONELOOP_ALT = 24;
    private static final int MSG_CODE_25_ALT = 25;
    private static final int MSG_CODE_26_ALT = 26;
    private static final int MSG_CODE_27_ALT = 27;
    private static final int MSG_CODE_28_ALT = 28;
    private static final int MSG_CODE_29_ALT = 29;


    /** ------------------------------------------
     * 一坨变量
     */
    info.calraro.service.communicate.CommuConnectionListener connectionListener;      // 支持connectionChanged()回调
    /**
     * Has a setter and a getter but is not read by any logic in this class.
     */
    private info.calraro.service.communicate.ConnectionType connectionType;
    /**
     * Created once with the service, so every onBind() call returns this same binder instance.
     */
    private ServiceBinder binder = new ServiceBinder(this);
    private DbexBusObject busObject = null;
    /**
     * Taken from BusProvider in onCreate() and shared with the DbexBusObject and with each
     * Dispatcher built here.
     */
    private BusAttachment busAttachment;      // 核心组件
    com.squareup.otto.Bus eventBus;

    MyApp app = null;
    /**
     * Starts as DISCONNECTED, which is the state doConnect2() asserts before connecting;
     * doConnect2() moves it to CONNECTED and doStartDiscovery2() to DISCOVERING.
     */
    BusState busState = BusState.DISCONNECTED;
    private AllJoynBusListener busListener = null;
    private Dispatcher dispatcher;
    private DiscoveryState discoveryState = DiscoveryState.IDLE;
    private LoopState loopState = LoopState.IDLE;    // 在一个loop之间的状态
    private Thread dispatcherThread;
    Context context;

    // 闹钟相关对象
    private CommuAlarmReceiver alarmReceiver;
    /**
     * Obtained in onCreate(); every schedule and cancel method uses it, so none of them may run
     * before onCreate().
     */
    private AlarmManager alarmManager;
    /**
     * The three alarms below use request codes 2000, 2001 and 2002, so the system keeps them as
     * separate PendingIntents even though they all target CommuAlarmReceiver.
     */
    private PendingIntent userCleanAlarm;
    private PendingIntent nextLoopAlarm;
    private PendingIntent unusedAlarm;
    private PendingIntent lifetimeEndAlarm;

    /**
     * Both default to -1; sessionCode only changes through setSessionCode().
     */
    int serviceMode = -1;
    int sessionCode = -1;
    /**
     * ------------------------------------------
     * 各线程及其任务
     */
    private Thread serverLightThread = null;
    /**
     * The thread fields and task fields are paired by the shutDown methods, not by their names:
     * for example shutDownServerLightThread() stops clientShipTask and clears serverShipThread,
     * and shutDownServerShipTask() stops serverLightTask and clears serverLightThread.
     */
    private Thread serverShipThread = null;
    private Thread clientShipThread = null;
    ServerShipTask serverShipTask = null;
    ServerLightTask serverLightTask = null;
    ClientShipTask clientShipTask = null;
    /**
     * 按会话id保存的ServerLight文件传输线程
     * */
    private Map<Integer, Thread> serverLightDaemons = new HashMap<>();
    /**
     * Keyed by the same session ids as serverLightDaemons; this class reads, stops and nulls
     * entries here but never puts a non-null daemon into this map.
     */
    private Thread lightThreadE = null;
    private Thread clientShipDaemonThread = null;
    Map<Integer, ServerLightTransferDaemon> serverLightTransferDaemons = new HashMap<>();
    ClientShipFileTask clientShipFileTask = null;
    ClientShipTransferDaemon clientShipTransferDaemon = null;
    private WifiTask wifiTask = null;
    /**
     * ------------------------------------------
     * 各线程的运行标志
     */
    private Boolean apFlag = false;
    /**
     * 按会话id记录的light文件传输标志
     */
    private Map<Integer, Boolean> lightFileFlags = new HashMap<>();
    private Boolean wifiModeFlag = false;
    private Boolean shipFlagN = false;
    private Boolean shipFlagO = false;
    private Boolean shipFlagP = false;
    private Boolean shipFlagQ = false;
    private Boolean shipFlagR = false;
    /**
     * Guarded by synchronizing on the list itself in addCallback() and removeCallback().
     */
    ArrayList<ServiceCallback> callbacks = new ArrayList<>();
    /**
     * Null until onCreate() calls createBackgroundHandler(); initBus2(), destroyBus2() and the cs
     * lifetime methods dereference it.
     */
    BackgroundHandler backgroundHandler = null;
    /**
     * Created when the service object is constructed; update() and the SL scheduling methods only
     * enqueue messages on it, and the work runs later when it handles them.
     */
    private Handler handler = new MainHandler(this);

    /**
     * The HandlerThread must be started before getLooper() is called, because getLooper() returns
     * null for a thread that has not started; the background handler then runs its tasks on that
     * separate looper.
     */
    private void createBackgroundHandler() {
        HandlerThread handlerThread = new HandlerThread("BackgroundHandler");
        handlerThread.start();
        backgroundHandler = new BackgroundHandler(this, handlerThread.getLooper());
    }

    private void runBackgroundTasks() {
        backgroundHandler.runTasks();
    }

    /**
     * static{} 初始化静态块
     */
    static {
        // Runs once when the class is first loaded, before any instance exists; if the native
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and the service class
        // cannot be used.
        Logger.log(TAG, "System.loadLibrary(\"alljoyn_java\")");
        System.loadLibrary("alljoyn_java");
    }

    /**
     * onCreate() 注入开始
     */
    @Override
    public void onCreate() {
        // Order matters here: the background handler must exist before initBus2() uses it, and the
        // bus attachment, listener, bus object and alarm manager are set before any bus or alarm
        // work can start.
        Logger.log(TAG, "zzf4: onCreate()");
        super.onCreate();

        createBackgroundHandler();
        app = ((MyApp) getApplication());
        app.registerService(this);
        context = getApplication();
        busAttachment = BusProvider.getInstance().getBus();
        this.busListener = new AllJoynBusListener(getApplication());
        busObject = new DbexBusObject(getApplication(), busAttachment);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmReceiver = new CommuAlarmReceiver();

        initBus2();

        // Registering with the event bus last means the Otto subscriber methods can only be called
        // once the bus setup above has been started.
        eventBus = AppComponent.getInstance().getEventBus();
        eventBus.register(this);
    }

    /*Register a ServiceCallback*/
    public void addCallback(ServiceCallback callback) {
        // A null callback is logged and ignored; the same callback object can be added more than
        // once, since the list does not check for duplicates.
        try {
            if (callback == null) {
                Log.e(TAG, "Got a null callback?");
                return;
            }
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "Got NPE in addcallback, caught, but not sure what happened");
        }
    }

    public void removeCallback(ServiceCallback callback) {
        if (callback == null) {
            Log.e(TAG, "Got a null callback?");
            return;
        }
        // ArrayList.remove drops only the first equal entry, so a callback added twice must be
        // removed twice.
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /*onBind(); 返回加载的Binder*/
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * initBus2()
     */
    public void initBus2() {
        // Binds then starts the bus on the background handler, and installs this service as its
        // own connection listener so connectionChanged() below receives the callbacks.
        Logger.log(AllJoynCommonService.TAG, "initBus()");
        backgroundHandler.bindBus();
        backgroundHandler.startBus();
        setConnectionListener(this);
    }

    public void destroyBus2() {
        // Reverse of initBus2(): the bus is stopped before it is unbound.
        Logger.log(TAG, "destroyBus()");
        backgroundHandler.stopBus();
        backgroundHandler.unbindBus();
    }

    /**
     * onDestory() Service结束
     */
    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        // Unregisters from the event bus first so no Otto event can reach a service whose bus is
        // being torn down, then stops the bus before quitting the background looper that carries
        // out the stop.
        super.onDestroy();
        eventBus.unregister(this);
        destroyBus2();
        // quitSafely() still delivers messages already due, so the queued stop and unbind tasks
        // run before the looper ends.
        backgroundHandler.getLooper().quitSafely();
        // Cancels whichever of the user-clean, next-loop and lifetime-end alarms are still set, so
        // no alarm fires for a destroyed service.
        for (PendingIntent alarm : new PendingIntent[]{userCleanAlarm, nextLoopAlarm, lifetimeEndAlarm}) {
            if (alarm != null) {
                alarmManager.cancel(alarm);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The start intent is ignored; START_NOT_STICKY tells the system not to recreate the
        // service on its own after it is killed.
        return START_NOT_STICKY;
    }

    public void stopSelfService() {
        stopSelf();
    }

    /**
     * doConnect()
     * doStartDiscovery()
     * setConnectionListener()
     */
    final void doConnect2() {
        Logger.log(TAG, "zzf4: doConnect()");
        org.alljoyn.bus.a.a_2.a(getApplicationContext());

        // The assert only takes effect when assertions are enabled at runtime, so the state check
        // is not enforced otherwise.
        assert busState == BusState.DISCONNECTED;

        // Logging and the bus listener are set up before the bus object is registered, so they
        // stay in place even when a later step fails and returns early.
        busAttachment.useOSLogging(true);//连接LogCat
        busAttachment.setDebugLevel("ALLJOYN_JAVA", 7);
        busAttachment.registerBusListener(busListener);

        // On a non-OK status the error is reported as HOST and busState stays DISCONNECTED.
        Status status = busAttachment.registerBusObject(busObject, "/dbexService");
        if (Status.OK != status) {
            app.reportError(ErrorType.HOST, "Unable to register the DBExBusObject bus object: (" + status + ")");
            return;
        }

        status = busAttachment.b();
        // A non-OK status from the call above is reported as a GENERAL error and returns before
        // busState changes, so only a fully successful path reaches CONNECTED.
        if (Status.OK != status) {
            app.reportError(ErrorType.GENERAL, "Unable to connect to the bus: (" + status + ")");
            return;
        }

        busState = BusState.CONNECTED;
    }

    final void doStartDiscovery2() {
        Logger.log(TAG, "zzf4: doStartDiscovery()");
        assert busState == BusState.CONNECTED;
        // Starts discovery of the well-known name prefix; busState becomes DISCOVERING only on
        // Status.OK, otherwise the error is reported as USE and the state is left as it was.
        Status status = busAttachment.findAdvertisedName("org.alljoyn.bus.dbexinterface");
        if (status == Status.OK) {
            busState = BusState.DISCOVERING;
        } else {
            app.reportError(ErrorType.USE, "Unable to start finding advertised names: (" + status + ")");
        }
    }

    public void setConnectionListener(CommuConnectionListener connectionListener) {
        Logger.log(TAG, "setmConnectionListener()");
        this.connectionListener = connectionListener;
    }

    /**
     * shutDownAndSetUpDispatcherThread()
     */
    public synchronized void shutDownDispatcherThread() {
        // Only drops the references and sets flag R to false; no interrupt or join is issued on
        // the dispatcher thread here.
        Logger.log(TAG, "shutDownDispatcherT()");
        if (dispatcherThread != null) {
            if (dispatcher != null) {
                setShipFlagR(false);
                dispatcher = null;
            }
            dispatcherThread = null;
        }
    }

    public synchronized void startUpDispatcherThread() {
        Logger.log(TAG, "startUpDispathcerT()");
        // Nothing is created while a dispatcher thread reference exists, so
        // shutDownDispatcherThread() must run first to get a new one.
        if (dispatcherThread == null) {
            if (dispatcher == null) {
                // A Dispatcher is built when server or client mode is enabled; with both enabled
                // the second construction replaces the first, using the same arguments.
                if (MyApp.serverEnabled)
                    dispatcher = new Dispatcher(busObject, busAttachment, 0, this);
                if (MyApp.clientEnabled) {
                    dispatcher = new Dispatcher(busObject, busAttachment, 0, this);
                }
                // Hands an already running client-ship task to the new dispatcher so it can reach
                // it.
                if (clientShipTask != null)
                    dispatcher.setClientShipTask(clientShipTask);
                dispatcherThread = new Thread(dispatcher);
                dispatcherThread.start();
                setShipFlagR(true);
            }
            // Called whenever the thread reference was null, including the case where a dispatcher
            // object already existed and no new thread was started.
            app.onDispatcherStarted();
        }
    }

    @com.squareup.otto.Subscribe
    public void onEvent(ServerLightDaemonStopEvent event) {
        // Lets other components stop one session's light daemon by posting an event carrying its
        // daemon id.
        shutDownServerLightDaemon(event.getDaemonId());
    }

    public synchronized void shutDownServerLightDaemon(Integer daemonId) {
        Logger.log(TAG, "shutDownServerLightFileTransferDaemonT()");
        // Stops the transfer daemon for one session and leaves null values in both maps rather
        // than removing the keys; a null entry is what lets startUpServerLightTransferDaemon()
        // create a fresh daemon for that id later.
        if (serverLightDaemons.get(daemonId) != null) {
            if (serverLightTransferDaemons.get(daemonId) != null) {
                setLightFileFlag(daemonId, false);
                serverLightTransferDaemons.get(daemonId).stop();
                serverLightTransferDaemons.put(daemonId, null);
            }
            serverLightDaemons.put(daemonId, null);
        }
    }

    public synchronized void shutDownServerLightTransferDaemon(Integer daemonId) {
        Logger.log(TAG, "shutDownServerLightFileTransferDaemonT()");
        if (serverLightDaemons.get(daemonId) != null) {
            // Unlike shutDownServerLightDaemon(), this pauses the transfer daemon and keeps both
            // map entries, so the same daemon can be resumed for the session.
            if (serverLightTransferDaemons.get(daemonId) != null) {
                setLightFileFlag(daemonId, false);
                serverLightTransferDaemons.get(daemonId).setPaused(true);
            }
        }
    }

    public synchronized void shutDownAllServerLightDaemons() {
        Logger.log(TAG, "shutDownServerLightFileTransferDaemonT()");
        // Putting null for a key that already exists does not change the HashMap's structure, so
        // updating values while iterating the key set does not throw
        // ConcurrentModificationException.
        for (Integer key : serverLightDaemons.keySet()) {
            if (serverLightTransferDaemons.get(key) != null) {
                setLightFileFlag(key, false);
                serverLightTransferDaemons.get(key).stop();
                serverLightTransferDaemons.put(key, null);
            }
            serverLightDaemons.put(key, null);
        }
        // After stopping each daemon all three per-session maps are emptied, so getLightFileFlag()
        // returns null, not false, for every session until a flag is set again.
        serverLightTransferDaemons.clear();//remove all the daemons vars
        serverLightDaemons.clear();//remove all the daemons
        lightFileFlags.clear();
    }

    public synchronized void startUpServerLightTransferDaemon(Integer daemonId) {
        Logger.log(TAG, "startUpServerLightFileTransferDaemonT()");
        // For example, a session with id 5 whose entry is absent or null gets a new
        // ServerLightDaemon thread stored under 5 and started; an existing non-null entry blocks a
        // second one.
        if (serverLightDaemons.get(daemonId) == null) {
            ServerLightDaemon lightDaemon = new ServerLightDaemon(this, daemonId);
            serverLightDaemons.put(daemonId, lightDaemon);
            serverLightDaemons.get(daemonId).start();
        }
    }


    public synchronized void shutDownClientShipDaemon() {
        Logger.log(TAG, "shutDownClientShipFileTransferDaemonT()");
        // Stops the transfer daemon and clears flag P, then drops the thread reference so
        // startUpClientShipDaemon() can start a new one.
        if (clientShipDaemonThread != null) {
            if (clientShipTransferDaemon != null) {
                setShipFlagP(false);
                clientShipTransferDaemon.stop();
                clientShipTransferDaemon = null;
            }
            clientShipDaemonThread = null;
        }
    }

    @Deprecated
    public synchronized void shutDownClientShipDaemonLegacy() {
        Logger.log(TAG, "shutDownClientShipFileTransferDaemonT()");
        // Calls stopLegacy() and clears flag P, but keeps both references, so
        // startUpClientShipDaemon() will not start a new thread afterwards.
        if (clientShipDaemonThread != null) {
            if (clientShipTransferDaemon != null) {
                setShipFlagP(false);
                clientShipTransferDaemon.stopLegacy();
            }
        }
    }

    @Deprecated
    public synchronized void shutDownClientShipDaemonWithAttachment(BusAttachment attachment, int serviceMode) {
        Logger.log(TAG, "shutDownClientShipFileTransferDaemonT()");
        // Despite its name, this re-attaches the existing transfer daemon to the given bus
        // attachment and service mode, sets flag P back to true and tells the app a client file
        // was uploaded.
        if (clientShipDaemonThread != null) {
            if (clientShipTransferDaemon != null) {
                clientShipTransferDaemon.onAttach(attachment, serviceMode);
                setShipFlagP(true);
                app.onClientFileUploaded();
            }
        }
    }

    public synchronized void startUpClientShipDaemon() {
        Logger.log(TAG, "startUpClientShipFileTransferDaemonT()");
        if (clientShipDaemonThread == null) {
            clientShipDaemonThread = new ClientShipDaemon(this);
            clientShipDaemonThread.start();
        }
    }

    @Override
    public void connectionChanged(ConnectionType connectionType, Integer sessionId) {
        Logger.log(TAG, "point: ConnectionChanged()");
        if (connectionType == ConnectionType.CONNECTED) {
            Logger.log(TAG, "zzf3: ConnectionChanged() inside");

            // In server mode the light daemon for this session is shut down and restarted, so a
            // reconnect with the same session id gets a fresh daemon instead of the old one.
            if (MyApp.serverEnabled) {
                scheduleSLFreeUpEndEnable2();
                shutDownServerLightDaemon(sessionId);
                startUpServerLightTransferDaemon(sessionId);

            }
            if (MyApp.clientEnabled) {
                // In client mode only one client-ship daemon runs for all sessions; later
                // connections reuse it.
                if (clientShipDaemonThread == null) {
                    Logger.log(TAG, "zzf3: ConnectionChanged() startUpClientShipFileTransferDaemonT()");
                    startUpClientShipDaemon();
                }
            }
            Logger.log(TAG, "zzf3: ConnectionChanged() end");
        }
    }

    public synchronized void shutDownServerShipDaemon() {
        // Paired with startUpServerShipDaemon(): the guard and the cleared reference are
        // clientShipThread, while the task stopped is serverShipTask, with the AP flag cleared
        // first.
        if (clientShipThread != null) {
            if (serverShipTask != null) {
                setApFlag(false);
                serverShipTask.stop();
                serverShipTask = null;
            }
            clientShipThread = null;
        }
    }

    public synchronized void startUpServerShipDaemon() {
        // Stores a new ClientShipThread in clientShipThread, so it only starts after
        // shutDownServerShipDaemon() has nulled that field.
        if (clientShipThread == null) {
            clientShipThread = new ClientShipThread(this);
            clientShipThread.start();
        }
    }

    public synchronized void startUpServerLightDaemon() {
        // lightThreadE is cleared by shutDownServerLightTask(), which is the call that allows this
        // to start a new LightThread.
        if (lightThreadE == null) {
            lightThreadE = new LightThread(this);
            lightThreadE.start();
        }
    }

    public synchronized void startUpServerLightThread() {
        // serverLightThread is cleared by shutDownServerShipTask(), which is the call that allows
        // this to start a new ServerLightThread.
        if (serverLightThread == null) {
            serverLightThread = new ServerLightThread(this);
            serverLightThread.start();
        }
    }

    @Override
    public void startAsAp() {
        Logger.log(TAG, "AsAP()");
        // The WifiTask and the 60 second user-clean alarm are created only on the first AP start,
        // or after startAsWifi() has stopped and nulled the task.
        if (wifiTask == null) {
            wifiTask = new WifiTask(getApplication());
            scheduleUserCleanEnable2();
        }
        // Every shutDown call runs before any startUp call; because each startUp only acts on a
        // null reference, this order makes the four startUp calls below build fresh threads
        // instead of keeping the old ones.
        shutDownAllServerLightDaemons();
        shutDownServerShipDaemon();
        shutDownServerLightTask();
        shutDownServerShipTask();
        shutDownServerLightThread();
        startUpServerShipDaemon();
        // The dispatcher is not shut down above, so an already running dispatcher thread is kept.
        startUpDispatcherThread();
        startUpServerLightDaemon();
        startUpServerLightThread();
    }

    public synchronized void shutDownServerLightThread() {
        // Stops clientShipTask with flag O cleared and drops serverShipThread, which is the
        // reference startUpServerShipTask() checks.
        if (serverShipThread != null) {
            if (clientShipTask != null) {
                setShipFlagO(false);
                clientShipTask.stop();
                clientShipTask = null;
            }
            serverShipThread = null;
        }
    }

    public synchronized void shutDownServerLightTask() {
        // Stops the client-ship file task with flag N cleared, and drops lightThreadE without
        // interrupting it.
        if (clientShipFileTask != null) {
            setShipFlagN(false);
            clientShipFileTask.stop();
            clientShipFileTask = null;
        }
        if (lightThreadE != null) {
            lightThreadE = null;
        }
    }

    public synchronized void shutDownServerShipTask() {
        // Stops serverLightTask with the wifi mode flag cleared, and drops serverLightThread
        // without interrupting it.
        if (serverLightTask != null) {
            setWifiModeFlag(false);
            serverLightTask.stop();
            serverLightTask = null;
        }
        if (serverLightThread != null) {
            serverLightThread = null;
        }
    }

    public synchronized void startUpServerShipTask() {
        // Starts a ServerShipThread only when serverShipThread is null.
        if (serverShipThread == null) {
            serverShipThread = new ServerShipThread(this);
            serverShipThread.start();
        }
    }

    @Override
    public void startAsWifi() {
        Logger.log(TAG, "AsWifi()");
        // Leaving AP mode cancels the pending user-clean alarm and stops the WifiTask, undoing
        // what the first startAsAp() set up.
        if (userCleanAlarm != null) {
            Logger.log(TAG, "scheduleUserCleanEnable(), cancelling pending down alarm");
            alarmManager.cancel(userCleanAlarm);
            userCleanAlarm = null;
        }
        if (wifiTask != null) {
            wifiTask.stop();
            wifiTask = null;
        }
        // shutDownServerLightThread() is not among these calls, so serverShipThread and
        // clientShipTask can survive the switch to wifi.
        shutDownAllServerLightDaemons();
        shutDownServerShipDaemon();
        shutDownServerLightTask();
        shutDownServerShipTask();
        // With no server-ship thread left, the dispatcher and a new ServerShipThread are started;
        // with one still present, its existing clientShipTask is resumed instead of building a new
        // one.
        if (serverShipThread == null) {
            startUpDispatcherThread();
            startUpServerShipTask();
        } else {
            if (clientShipTask != null) {
                clientShipTask.resume();
            } else {
                startUpServerShipTask();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public synchronized void onEvent(NetServicePauseEvent netServicePauseEvent) {
    }

    @com.squareup.otto.Subscribe
    public void onEvent(AppStateEvent appStateEvent) {

    }


    public void scheduleUserCleanEnable2() {
        Logger.log(TAG, "zzf7: scheduleUserCleanEnable()");
        // Any pending user-clean alarm is cancelled and cleared first, so the check below always
        // finds null and each call replaces the alarm with a new 60 second one.
        if (userCleanAlarm != null) {
            Logger.log(TAG, "scheduleUserCleanEnable(), cancelling pending down alarm");
            alarmManager.cancel(userCleanAlarm);
            userCleanAlarm = null;
        }
        if (userCleanAlarm != null) {
            Logger.log(TAG, "Already trying to bring up userclean, not scheduling another bringup");
        } else {
            Intent nextLoopUpIntent = new Intent(context, CommuAlarmReceiver.class);
            nextLoopUpIntent.putExtra("EXTRA_USERCLEAN", 60);
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 2000 and refreshes its
            // extras rather than making a second one.
            userCleanAlarm = PendingIntent.getBroadcast(context, 2000, nextLoopUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // From KitKat on, AlarmManager.set() may be delivered inexactly, so setExact() is used
            // there to fire at now plus 60 000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, userCleanAlarm);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, userCleanAlarm);
            }
            Logger.log(TAG, "Starting countdown of 60 to enable userclean");
        }
    }

    public void doUserCleanEnable2() {
        Logger.log(TAG, "doUserCleanEnable()");
        // Re-arming the alarm before posting UserCleanEvent means each call sets up the next 60
        // second run.
        scheduleUserCleanEnable2();
        eventBus.post(new UserCleanEvent());
    }

    public void doServerShipNextLoopUp2() {
        Logger.log(TAG, "zzf5.1: doServerShipNextLoopUp()");
        // Acts only when server mode is enabled and the current mode is BE_SERVER; it re-arms the
        // 30 second alarm and then posts SSNextLoopUpEvent, otherwise it does nothing.
        if (MyApp.serverEnabled) {
            if (MyApp.beMode.equals(BeMode.BE_SERVER)) {
                scheduleServerShipNextLoopUpEnable2();
                eventBus.post(new SSNextLoopUpEvent());

            }
        }
    }

    public void doServerLightFreeUpEnd2() {
        // Only logs; no state changes.
        Logger.log(TAG, "zzf5.1: doServerLightFreeUpEnd()");
    }

    public void doServerLightUpLifetimeEnd2() {
        Logger.log(TAG, "zzf5.1: doServerLightUpLifetimeEnd()");
        // Switches back to host mode first; with no pending light-ups the loop-finished event is
        // posted at once, otherwise a wait message is queued 500 ms later so the check can happen
        // again after the remaining sessions end.
        MyApp.setBeMode(BeMode.BE_HOST);
        if (MyApp.pendingLightUps.size() == 0) {
            eventBus.post(new SLOneLoopFinishedEvent());
        } else {
            Logger.log(TAG, "zzf5.1: doServerLightUpLifetimeEnd() " + MyApp.pendingLightUps.size());
            waitSLOneLoopSessionNone2();
        }
    }

    @com.squareup.otto.Subscribe
    public void onEvent(SSOneLoopStartEvent ssOneLoopStartEvent) {
        Logger.log(TAG, "onEvent() zzf5.1: SSOneLoopStart");
        shutDownServerLightTask();
        shutDownServerShipTask();
        startUpServerLightDaemon();
        startUpServerLightThread();
    }

    @com.squareup.otto.Subscribe
    public void onEvent(ServerShipStateEvent ssEvent) {
    }

    @com.squareup.otto.Subscribe
    public void onEvent(SLOneLoopFinishedEvent slOneLoopFinishedEvent) {
        Logger.log(TAG, "onEvent() zzf3: SLOneLoopFinished");
        MyApp.setBeMode(BeMode.BE_HOST);
        app.onOneLoopFinished();
        eventBus.post(new SLOneLoopFinishedToCommuEvent());
    }

    @com.squareup.otto.Subscribe
    public void onEvent(SLOneLoopFinishedToCommuEvent slOneLoopFinishedToCommuEvent) {
        // Tears down all per-session light daemons, the server-ship task and the bus, then posts
        // HostNextLoopUpEvent; doAsAp2() later calls initBus2() again to rebuild the bus.
        Logger.log(TAG, "onEvent() zzf3: SLOneLoopFinishedToCommu");
        shutDownAllServerLightDaemons();
        shutDownServerShipDaemon();
        destroyBus2();
        eventBus.post(new HostNextLoopUpEvent());
    }

    @com.squareup.otto.Subscribe
    public void onEvent(CSOneLoopFinishedEvent csOneLoopFinishedEvent) {
        Logger.log(TAG, "onEvent() zzf3: CSOneLoopFinished");
        MyApp.setBeMode(BeMode.BE_HOST);
        eventBus.post(new CSOneLoopFinishedToCommuEvent());
    }

    @com.squareup.otto.Subscribe
    public void onEvent(CSOneLoopFinishedToCommuEvent csOneLoopFinishedToCommuEvent) {
        Logger.log(TAG, "onEvent() zzf3: CSOneLoopFinishedToCommu");
        // The client-ship task is asked to finish but its reference is kept, unlike the transfer
        // daemon, which is stopped and nulled.
        shutDownClientShipDaemon();
        if (clientShipTask != null) {
            clientShipTask.finish();
        }
        eventBus.post(new HostOneLoopFinishedEvent());
    }

    @com.squareup.otto.Subscribe
    public void onEvent(SSOneLoopFinishedEvent ssOneLoopFinishedEvent) {
        // Stops serverLightTask and clientShipFileTask and clears their thread references, without
        // starting anything new.
        Logger.log(TAG, "onEvent() zzf5.1: SSOneLoopFinished");
        shutDownServerShipTask();
        shutDownServerLightTask();
    }

    /**
     * ------------------------------------------
     */

    public void scheduleServerShipNextLoopUpEnable2() {
        // Cancelling first leaves nextLoopAlarm null, so each call replaces the pending alarm with
        // a new one 30 000 ms from now under request code 2001.
        Logger.log(TAG, "zzf5.1: scheduleServerShipNextLoopUpEnable()");
        cancelServerShipNextLoopUpAlarm2();
        if (nextLoopAlarm != null) {
            Logger.log(TAG, "Already trying to bring next loop, not scheduling another next loop");
        } else {
            Intent nextLoopUpIntent = new Intent(context, CommuAlarmReceiver.class);
            nextLoopUpIntent.putExtra("EXTRA_SS_NEXTLOOPUP", 30);
            nextLoopAlarm = PendingIntent.getBroadcast(context, 2001, nextLoopUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // API level 19 is KitKat, where set() became inexact, so setExact() keeps the 30
            // second timing.
            if (Build.VERSION.SDK_INT >= 19) { // 4.4以上的情景
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, nextLoopAlarm);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, nextLoopAlarm);
            }
            Logger.log(TAG, "Starting countdown of 30 to next loop");
        }
    }

    public void cancelServerShipNextLoopUpAlarm2() {
        // Cancels with the AlarmManager and nulls the field, so a later schedule call is not
        // skipped.
        Logger.log(TAG, "cancelServerShipNextLoopUpAlarm()");
        if (nextLoopAlarm != null) {
            alarmManager.cancel(nextLoopAlarm);
            nextLoopAlarm = null;
        }
    }

    /**
     * ------------------------------------------
     */

    public void scheduleSLFreeUpEndEnable2() {
        Logger.log(TAG, "zzf5.1: re- scheduleSLFreeUpEndEnable()");
        // Despite the name, no delay is used: message code 37 is queued for the main handler
        // immediately and is handled when that handler's looper reaches it.
        Message msg = handler.obtainMessage(MSG_SLFREEUP_END_ALT);

        handler.sendMessage(msg);
    }

    public void waitSLOneLoopSessionNone2() {
        Logger.log(TAG, "zzf5.1: re- waitSLOneLoopSessionNone()");
        // Queues message code 38 to the main handler 500 ms from now;
        // doServerLightUpLifetimeEnd2() uses this when light-ups are still pending.
        Message msg = handler.obtainMessage(MSG_WAIT_SL_ONELOOP_NONE_ALT);
        handler.sendMessageDelayed(msg, 500);
    }

    public void scheduleSLUpLifetimeEndAlarmEnable2() {
        Logger.log(TAG, "zzf5.1: scheduleSLUpLifetimeEndAlarmEnable()");
        // Same cancel-then-create pattern as the next-loop alarm, here 180 s (180 000 ms) from now
        // under request code 2002.
        cancelServerLightUpLifetimeEndAlarm2();
        if (lifetimeEndAlarm != null) {
            Logger.log(TAG, "Already trying to bring up lifetime end alarm, not scheduling another one");
        } else {
            Intent lifetimeEndIntent = new Intent(context, CommuAlarmReceiver.class);
            lifetimeEndIntent.putExtra("EXTRA_SL_UP_LIFETIME_END", 180);
            lifetimeEndAlarm = PendingIntent.getBroadcast(context, 2002, lifetimeEndIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 180 * 1000, lifetimeEndAlarm);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 180 * 1000, lifetimeEndAlarm);
            }
            Logger.log(TAG, "Starting countdown of 180 up lifttime.");
        }
    }

    public void cancelServerLightUpLifetimeEndAlarm2() {
        Logger.log(TAG, "cancelServerLightUpLifetimeEndAlarm()");
        if (lifetimeEndAlarm != null) {
            alarmManager.cancel(lifetimeEndAlarm);
            lifetimeEndAlarm = null;
        }
    }

    public void csScheduleOneLoopLifetime2() {
        Logger.log(TAG, "lost: csScheduleOneLoopLifetime()");
        // The cs one-loop lifetime is kept on the background handler, not in an AlarmManager
        // alarm.
        backgroundHandler.scheduleCsOneLoopLifetime();
    }

    public void csCancelScheduleOneLoopLifetime2() {
        Logger.log(TAG, "lost: csCancelScheduleOneLoopLifetime()");
        backgroundHandler.cancelCsOneLoopLifetime();
    }

    public void doAsWifi2() {
        Logger.log(TAG, "zzf6: doAsWifi()");
        startAsWifi();
    }

    public void doAsAp2() {
        Logger.log(TAG, "zzf6: doAsAp()");
        // The bus is set up again first because the light loop teardown calls destroyBus2(); then
        // the 30 s next-loop alarm, the free-up end message and the 180 s lifetime alarm are armed
        // before the AP threads start, so for a start at time T the next loop fires at T+30 s and
        // the lifetime ends at T+180 s.
        initBus2();
        scheduleServerShipNextLoopUpEnable2();
        scheduleSLFreeUpEndEnable2();
        scheduleSLUpLifetimeEndAlarmEnable2();
        startAsAp();
    }

    public void doCSOneLoopLTEndAction2() {
        Logger.log(TAG, "lost: doCSOneLoopLTEndAction(): oneloop finished by just cs side");
        // Ends the loop from the client-ship side by entering the CSOneLoopFinishedEvent chain
        // above.
        eventBus.post(new CSOneLoopFinishedEvent());
    }

    public void doSLFreeUpEndAction2() {
        Logger.log(TAG, "lost: doSLFreeUpEndAction()");
        // Ends the loop from the light side by entering the SLOneLoopFinishedEvent chain above.
        eventBus.post(new SLOneLoopFinishedEvent());
    }

    public synchronized void sendPendingStatsAndClear() {
        // Does nothing on an empty list; if StatsSender.send() throws, the loop exits before
        // clear() and the queued file names stay in the list.
        if (MyApp.pendingStatFiles.size() != 0) {
            for (String file : MyApp.pendingStatFiles) {
                StatsSender.send(file);
            }
            MyApp.pendingStatFiles.clear();
        }
    }

    public synchronized void refreshUserList() {
        // Reads the JSON user list stored under the current user key and parses it as a string
        // array; Gson returns null for null input, in which case the active peers are left as they
        // were.
        String userListJson = MyApp.userListJson.get(MyApp.currentUserKey);
        String[] userList = new Gson().fromJson(userListJson, String[].class);
        if (userList != null) {
            // The set removes duplicate names, so a user listed twice is counted once.
            Set<String> userSet = new HashSet<>(Arrays.asList(userList));
            // Active peers are rebuilt from scratch on each refresh, while peerStats keeps entries
            // for users no longer listed.
            MyApp.activePeers.clear();
            // One timestamp is shared by all users in this refresh, so their lastSeen values
            // match.
            Long timestamp = GregorianCalendar.getInstance().getTimeInMillis();
            for (String user : userSet) {
                if (MyApp.peerStats.get(user) == null) {
                    PeerStats peerStats = new PeerStats();
                    peerStats.setFirstSeen(timestamp);
                    peerStats.setLastSeen(timestamp);
                    // A newly seen user starts with firstSeen equal to lastSeen and a duration of
                    // 0.
                    peerStats.setDuration(0L);
                    MyApp.peerStats.put(user, peerStats);
                } else {
                    PeerStats peerStats = MyApp.peerStats.get(user);
                    peerStats.setLastSeen(timestamp);
                    // Duration is measured from the first sighting, for example firstSeen 1 000
                    // and timestamp 61 000 give a duration of 60 000 ms.
                    peerStats.setDuration(timestamp - peerStats.getFirstSeen());
                }
                // Used as a set of names; the empty string value carries nothing.
                MyApp.activePeers.put(user, "");
            }
        }
    }

    public int getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(int sessionCode) {
        this.sessionCode = sessionCode;
    }

    public BusState getBusState() {
        return busState;
    }

    public void setBusState(BusState busState) {
        this.busState = busState;
    }

    public DiscoveryState getDiscoveryState() {
        return discoveryState;
    }

    public void setDiscoveryState(DiscoveryState discoveryState) {
        this.discoveryState = discoveryState;
    }

    public LoopState getLoopState() {
        return loopState;
    }

    public void setLoopState(LoopState loopState) {
        this.loopState = loopState;
    }

    public CommuConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Returns and sets the clientShipTransferDaemon field, which shutDownClientShipDaemon() stops
     * and nulls.
     */
    public ClientShipTransferDaemon getServerLightTransferDaemon() {
        return clientShipTransferDaemon;
    }

    public void setServerLightTransferDaemon(ClientShipTransferDaemon clientShipTransferDaemon) {
        this.clientShipTransferDaemon = clientShipTransferDaemon;
    }

    public ClientShipFileTask getClientShipFileTask() {
        return clientShipFileTask;
    }

    public void setClientShipFileTask(ClientShipFileTask clientShipFileTask) {
        this.clientShipFileTask = clientShipFileTask;
    }

    /**
     * These accessors work on the clientShipTask field, the task that shutDownServerLightThread()
     * stops and startAsWifi() resumes.
     */
    public ClientShipTask getServerShipTransferDaemon() {
        return clientShipTask;
    }

    public void setServerShipTransferDaemon(ClientShipTask serverShipTransferDaemon) {
        this.clientShipTask = serverShipTransferDaemon;
    }

    /**
     * These accessors work on the serverLightTask field, which shutDownServerShipTask() stops.
     */
    public ServerLightTask getServerShipTask() {
        return serverLightTask;
    }

    public void setServerShipTask(ServerLightTask serverShipTask) {
        this.serverLightTask = serverShipTask;
    }

    /**
     * These accessors work on the serverShipTask field, which shutDownServerShipDaemon() stops.
     */
    public ServerShipTask getServerShipThread() {
        return serverShipTask;
    }

    public void setServerShipThread(ServerShipTask serverShipThread) {
        this.serverShipTask = serverShipThread;
    }

    public Boolean getApFlag() {
        return apFlag;
    }

    public void setApFlag(Boolean apFlag) {
        this.apFlag = apFlag;
    }

    /**
     * Returns null, not false, for a session id that was never set or was cleared by
     * shutDownAllServerLightDaemons().
     */
    public Boolean getLightFileFlag(Integer daemonId) {
        return lightFileFlags.get(daemonId);
    }

    public void setLightFileFlag(Integer daemonId, Boolean lightFileFlag) {
        lightFileFlags.put(daemonId, lightFileFlag);
    }

    public Boolean getShipFlagP() {
        return shipFlagP;
    }

    public void setShipFlagP(Boolean p) {
        shipFlagP = p;
    }

    public Boolean getShipFlagQ() {
        return shipFlagQ;
    }

    public void setShipFlagQ(Boolean q) {
        shipFlagQ = q;
    }

    public Boolean getShipFlagO() {
        return shipFlagO;
    }

    public void setShipFlagO(Boolean o) {
        shipFlagO = o;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Boolean getShipFlagR() {
        return shipFlagR;
    }

    /**
     * Set to true when startUpDispatcherThread() starts a thread and to false by
     * shutDownDispatcherThread().
     */
    public void setShipFlagR(Boolean r) {
        shipFlagR = r;
    }

    public Boolean getWifiModeFlag() {
        return wifiModeFlag;
    }

    public void setWifiModeFlag(Boolean m) {
        this.wifiModeFlag = m;
    }

    public Boolean getShipFlagN() {
        return shipFlagN;
    }

    public void setShipFlagN(Boolean n) {
        shipFlagN = n;
    }

    /**
     * 将收到的字符串事件转换成对应的Handler消息
     */
    @Override
    public synchronized void update(EventSource arg0, Object obj) {


        Logger.log(TAG, "update(" + obj + ")");
        if (((String) obj).equals("APPLICATION_QUIT_EVENT")) {
            Message msg= handler.obtainMessage(MSG_APPLICATION_QUIT);
            handler.sendMessage(msg);
        }
        if (((String) obj).equals("AS_WIFI")) {
            Message msg= handler.obtainMessage(MSG_AS_WIFI);
            handler.sendMessage(msg);
        }
        if (((String) obj).equals("AS_AP")) {
            Message msg= handler.obtainMessage(MSG_AS_AP);
            handler.sendMessage(msg);
        }

        if (((String)obj).equals("CLIENTSHIP_UPLOAD_FINISHED_CONFIRM")){
            Message msg= handler.obtainMessage(MSG_CLIENTSHIP_UPLOAD_FINISHED_CONFIRM);
            handler.sendMessage(msg);
        }

        if (((String)obj).equals("LIGHT_GET_FILERECEIVE_ACK")){
            Message msg= handler.obtainMessage(MSG_LIGHT_GET_FILERECEIVE_ACK);
            handler.sendMessage(msg);
        }

        if (((String)obj).equals("LIGHT_FINISH_ONELOOP_TO_PEER")){
            Message msg= handler.obtainMessage(MSG_LIGHT_FINISH_ONELOOP_TO_PEER);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("CLIENTSHIP_ONEFILE_UPLOAD_FINISHED_ACK")){
            Message msg= handler.obtainMessage(MSG_CLIENTSHIP_ONEFILE_UPLOAD_ACK);
            handler.sendMessage(msg);
        }

        // These three strings map to codes 25, 26 and 27 through the numbered constants.
        if (((String)obj).equals("SHIPA_RECIEVE_FILE_FINISHED")){
            Message msg= handler.obtainMessage(MSG_CODE_25_ALT);
            handler.sendMessage(msg);
        }
         if (((String)obj).equals("LIGHT_RECIEVE_UPLOAD_FILE_FINISHED")){
             Message msg= handler.obtainMessage(MSG_CODE_26_ALT);
             handler.sendMessage(msg);
        }
         if (((String)obj).equals("LIGHT_ANALY_DATA_EXCHANGE_STRATEGY")){
             Message msg= handler.obtainMessage(MSG_CODE_27_ALT);
             handler.sendMessage(msg);
        }

        if (((String)obj).equals("LIGHT_TELL_CANDIDATE_FILENAMELIST")){
            Message msg= handler.obtainMessage(MSG_LIGHT_CANDIDATE_FILENAMELIST_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("LIGHT_PREPARE_DISTRIBUTE_TASK")){
            Message msg= handler.obtainMessage(MSG_LIGHT_PREPARE_DISTRIBUTE_ALT);
            handler.sendMessage(msg);
        }
        // "LIGHT_DISTRIBUTE_FILES_START" and "ONLIGHT_SHIP_COMMING" map to codes 28 and 29.
        if (((String)obj).equals("LIGHT_DISTRIBUTE_FILES_START")){
            Message msg= handler.obtainMessage(MSG_CODE_28_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("ONLIGHT_SHIP_COMMING")){
            Message msg= handler.obtainMessage(MSG_CODE_29_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("ONLIGHT_TRANSFERDAEMON_READY")){
            Message msg= handler.obtainMessage(MSG_CODE_30_ALT);
            handler.sendMessage(msg);
        }

        if (((String)obj).equals("CLIENTSHIP_ONELOOP_NORMALLY_START")){
            Message msg= handler.obtainMessage(MSG_ONLIGHT_TRANSFERDAEMON_READY_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("CLIENTSHIP_ONELOOP_NORMALLY_FINISHED")){
            Message msg= handler.obtainMessage(MSG_CLIENTSHIP_ONELOOP_FINISHED_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("SERVERSHIP_ONELOOP_NORMALLY_FINISHED")){
            Message msg= handler.obtainMessage(MSG_SERVERSHIP_ONELOOP_FINISHED_ALT);
            handler.sendMessage(msg);
        }
        // Code 46 is queued here; the next-loop alarm itself is only cancelled when the handler
        // acts on it.
        if (((String)obj).equals("SERVERSHIP_NEXTLOOP_CANCEL")){
            Message msg= handler.obtainMessage(MSG_SERVERSHIP_NEXTLOOP_CANCEL_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("ONSHIP_TRANSFERDAEMON_READY")){
            Message msg= handler.obtainMessage(MSG_ONSHIP_TRANSFERDAEMON_READY_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("ONSHIP_COMMUSTARTER_READY")){
            Message msg= handler.obtainMessage(MSG_ONSHIP_COMMUSTARTER_READY_ALT);
            handler.sendMessage(msg);
        }
        // Codes 33 to 34 and 40 to 45 below follow the constant names, except that the two ready
        // strings above map to 32 and 33 by their ONSHIP names.
        if (((String)obj).equals("DISPATCHER_READY")){
            Message msg= handler.obtainMessage(MSG_DISPATCHER_READY_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("SL_AFTER_RECIEVE_HELLO")){
            Message msg= handler.obtainMessage(MSG_SL_AFTER_RECEIVE_HELLO_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("CS_PREPARE_FILE_UPLOAD")){
            Message msg= handler.obtainMessage(MSG_CS_PREPARE_FILE_UPLOAD_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("CS_UPDATE_UPLOADFILE_TS")){
            Message msg= handler.obtainMessage(MSG_CS_UPDATE_UPLOADFILE_TS_ALT);
            handler.sendMessage(msg);
        }
        if (((String)obj).equals("SHIP_CHECK_CANDIDATE_FILESLIST")){
            Message msg= handler.obtainMessage(MSG_SHIP_CHECK_CANDIDATE_ALT);
            handler.sendMessage(msg);
        }

    }
}
