/*
 * Runs as an Android service that moves the device through a cycle of network phases. It scans for
 * the access point named AP_SSID and joins it as a client when it is found; otherwise it brings up
 * its own hotspot and takes the server role. Most steps advance by posting Otto bus events that
 * this same service subscribes to, so a handler usually sets the phase and step and then posts the
 * event for the next handler. Timed work uses two channels: AlarmManager broadcasts to
 * NetAlarmReceiver for wifi and AP switching, pausing and the next loop, and Handler messages for
 * scan and connect timeouts and AP state checks. The current and previous phase and step sit in
 * static fields that many handlers read before acting. AP bring-up and shutdown allow a few
 * rechecks and restarts before the user is asked to act by hand.
 */
package info.calraro.service.network.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.cy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import info.calraro.AppRole;
import info.calraro.MyApp;
import info.calraro.component.AppComponent;
import info.calraro.control.event.PauseNetServiceEvent;
import info.calraro.control.event.ResumeNetServiceEvent;
import info.calraro.control.event.ShutdownEvent;
import info.calraro.observer.EventListener;
import info.calraro.observer.EventSource;
import info.calraro.observer.event.ClientConnectedEvent;
import info.calraro.observer.event.HostOneLoopStartEvent;
import info.calraro.service.communicate.event.ServiceStopRequestEvent;
import info.calraro.service.network.NetworkPhase;
import info.calraro.service.network.NetworkPhase2;
import info.calraro.service.network.WifiStatus;
import info.calraro.service.network.controller.ApController;
import info.calraro.service.network.event.ApConnectCheckEvent;
import info.calraro.service.network.event.ApConnectedEvent;
import info.calraro.service.network.event.ApDownSuccessEvent;
import info.calraro.service.network.event.ApManualDownEvent;
import info.calraro.service.network.event.ApManualUpEvent;
import info.calraro.service.network.event.ApUpSuccessEvent;
import info.calraro.service.network.event.CancelCheckApDownEvent;
import info.calraro.service.network.event.CancelCheckApUpEvent;
import info.calraro.service.network.event.CancelPauseEvent;
import info.calraro.service.network.event.ConfigureWifiOnEvent;
import info.calraro.service.network.event.CsOneLoopFinishedEvent;
import info.calraro.service.network.event.EnterApShutdownEvent;
import info.calraro.service.network.event.EnterCheckApDownEvent;
import info.calraro.service.network.event.EnterScanPhaseEvent;
import info.calraro.service.network.event.HostNextLoopUpEvent;
import info.calraro.service.network.event.NetServiceActiveEvent;
import info.calraro.service.network.event.NetServicePauseEvent;
import info.calraro.service.network.event.NetServiceResumeEvent;
import info.calraro.service.network.event.NetServiceStopEvent;
import info.calraro.service.network.event.RetryApUpEvent;
import info.calraro.service.network.event.ScanApEvent;
import info.calraro.service.network.event.ScanLoopFinishedEvent;
import info.calraro.service.network.event.ScanStartEvent;
import info.calraro.service.network.event.ShouldApCheckWaitEvent;
import info.calraro.service.network.event.ShouldApDownCheckWaitEvent;
import info.calraro.service.network.event.ShouldApUpCheckWaitEvent;
import info.calraro.service.network.event.StartApEvent;
import info.calraro.service.network.event.UserNoticeEvent;
import info.calraro.service.network.event.WifiKickoffEvent;
import info.calraro.service.network.event.WifiKickoffEvent2;
import info.calraro.service.network.model.NetworkState;

import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import static info.calraro.service.network.NetworkPhase.AAP_SHUTDOWN_AP_MANUAL;
import static info.calraro.service.network.NetworkPhase.AAP_STARTUP_AP_MANUAL;
import static info.calraro.service.network.NetworkPhase.AAP_STARTUP_AP_SUCCESS;
import static info.calraro.service.network.NetworkPhase.AAP_STARTUP_AP_WAITING;
import static info.calraro.service.network.NetworkPhase.AWP_CONNECTED_AP_SUCCESS;
import static info.calraro.service.network.NetworkPhase.AWP_CONNECTING_AP;
import static info.calraro.service.network.NetworkPhase.SP_DETERMINE_NEXT_PHASE;
import static info.calraro.service.network.NetworkPhase.SP_DO_SCAN_AP;
import static info.calraro.service.network.NetworkPhase.SP_GET_SCAN_RESULTS;
import static info.calraro.service.network.NetworkPhase.SP_PREPARE_WIFI_ON;
import static info.calraro.service.network.NetworkPhase2.ACTIVE_PHASE;
import static info.calraro.service.network.NetworkPhase2.AS_AP_PHASE;
import static info.calraro.service.network.NetworkPhase2.AS_AP_REST_PHASE;
import static info.calraro.service.network.NetworkPhase2.AS_WIFI_REST_PHASE;
import static info.calraro.service.network.NetworkPhase2.PAUSE_PHASE;
import static info.calraro.service.network.NetworkPhase2.SCAN_PHASE;

/**
 * Registers itself on the event bus in onCreate, so events posted from one of its handlers come
 * back to its other handlers. Otto queues an event posted from inside a handler and delivers it
 * after that handler returns, so posts run in order once the current method ends.
 */
public class SmarterWifiService extends Service implements EventListener {
    public static final String TAG = "SmarterWifiService";
    private static final int RETRY_LIMIT_SHORT = 5;
    private static final int RETRY_LIMIT_LONG = 10;

    /**
     * The message codes share values in pairs: MSG_CHECK_AP_DOWN_END and MSG_CHECK_AP_UP_END are
     * both 5, and the codes declared further down repeat 2, 3 and 4. The handler therefore sees
     * each pair as one code, and removeMessages on one also removes the other.
     */
    private static final int MSG_CHECK_AP_DOWN_END = 5;
    private static final int MSG_SCAN_AP_WAIT = 2;
    private static final int MSG_CONNECT_AP_WAIT = 3;
    private static final int MSG_CHECK_AP_UP = 4;
    private static final int MSG_CHECK_AP_UP_END = 5;
    private static final int MSG_CHECK_AP_DOWN = 6;
    private static final int MSG_CHECK_AP_DOWN_CANCEL = 7;

    /**
     * Static, so other classes can read the phase and step without a reference to the service, and
     * the values last as long as the process rather than this instance. They start as null, which
     * the EnterScanPhaseEvent handler checks to detect the first entry.
     */
    public static NetworkPhase2 previousPhaseBackup;
    public static NetworkPhase previousStepBackup;
    public static NetworkPhase2 previousPhase;
    public static NetworkPhase previousStep;
    public static NetworkPhase2 currentPhase;
    public static NetworkPhase currentStep;
    /**
     * Both constants are 100, so a NetworkState from getCurNetworkState2 has the same network type
     * whether no network is active or a non-wifi network is active.
     */
    public static final int WIFI_NETWORK_TYPE_NONE = 100;
    public static final int NETWORK_TYPE_OTHER = 100;
    public static ScanResult lastScanResult;
    NotificationManager notificationManager;
    cy supportHelper;
    private static final int MSG_SCAN_AP_SNDS = 2;
    private static final int MSG_CONNECT_AP_STATUS = 3;
    private static final int MSG_CHECK_AP_UP_RETRY = 4;
    private static final int WIFI_UP_RETRY_MAX = 6;
    /**
     * AP_UP_RETRY_MAX limits the rechecks within one bring-up attempt, and AP_ATTEMPT_MAX_A limits
     * the full retries. With 3 and 3, checkAndRetryApUp allows three rechecks per attempt and
     * three retries before it posts ApManualUpEvent. AP_DOWN_RETRY_MAX and AP_ATTEMPT_MAX_B do the
     * same for shutdown.
     */
    private static final int AP_UP_RETRY_MAX = 3;
    private static final int AP_DOWN_RETRY_MAX = 3;
    private static final int WIFI_DOWN_RETRY_MAX = 6;
    private static final int AP_ATTEMPT_MAX_A = 3;
    private static final int AP_ATTEMPT_MAX_B = 3;
    /**
     * Compared unquoted against ScanResult.SSID. It is wrapped in double quotes before comparing
     * against WifiInfo and WifiConfiguration SSIDs, because the platform reports those SSIDs
     * quoted.
     */
    public static String AP_SSID = "demo_hotspot";
    public static String AP_PASSWORD = "YOUR_AP_PASSWORD";
    /**
     * Replaced and registered again for SCAN_RESULTS_AVAILABLE_ACTION on each doScanAp call.
     */
    public static WifiScanReceiver scanReceiver = null;
    /**
     * Static list. doGetScanResults2 and doGetScanResultsAndCheck2 clear it and refill it with the
     * scan results whose SSID equals AP_SSID. determineNextPhase reads its size to choose between
     * the client path and the hotspot path.
     */
    public static List<ScanResult> matchingScanResults = new ArrayList<>();
    private Bus eventBus;
    private int connectRetryCount = 0;
    private int scanRetryCount = 0;
    /**
     * wifiUpRetryCount is read and written only in checkAndRetryApUp, and wifiDownRetryCount only
     * in checkAndRetryApDown, where they count AP state rechecks. The apUp and apDown attempt
     * counters count full restarts.
     */
    private int wifiUpRetryCount = 0;
    private int apUpAttemptCount = 0;
    private int wifiDownRetryCount = 0;
    private int apDownAttemptCount = 0;
    private boolean apCheckWaiting = false;
    /**
     * Set to true by the Should...WaitEvent handlers. While apUpCheckWaiting or apDownCheckWaiting
     * is false, an AP in an intermediate state skips the recheck and goes straight to a restart or
     * the manual hand-over.
     */
    private boolean apUpCheckWaiting = false;
    private boolean apDownCheckWaiting = false;
    /**
     * Created in onCreate, and used there to arm the first alarm; the wifi, AP, pause and
     * next-loop PendingIntents below all target NetAlarmReceiver.
     */
    private NetAlarmReceiver netAlarmReceiver;
    private AlarmManager alarmManager;

    public static NetworkPhase2 getPreviousPhase() {
        return previousPhase;
    }

    public static void setPreviousPhase(NetworkPhase2 previousPhase) {
        SmarterWifiService.previousPhase = previousPhase;
    }

    public static NetworkPhase getPreviousStep() {
        return previousStep;
    }

    public static void setPreviousStep(NetworkPhase previousStep) {
        SmarterWifiService.previousStep = previousStep;
    }

    public static void setCurrentPhase(NetworkPhase2 currentPhase) {
        SmarterWifiService.currentPhase = currentPhase;
    }

    public static void setCurrentStep(NetworkPhase currentStep) {
        SmarterWifiService.currentStep = currentStep;
    }

    private TelephonyManager telephonyManager;
    /**
     * A non-null intent means its alarm is armed. The start methods test this to avoid scheduling
     * twice, and the cancel methods null it. The request codes 1000 to 1005 keep the broadcasts
     * distinct, because PendingIntent matching ignores extras, and FLAG_UPDATE_CURRENT would
     * otherwise merge them into one.
     */
    private PendingIntent wifiDownIntent;
    private PendingIntent wifiUpIntent;
    private PendingIntent apDownIntent;
    private PendingIntent apUpIntent;
    private PendingIntent nsPauseIntent;
    private PendingIntent nsActiveIntent;
    private PendingIntent hostNextScanIntent;
    private ApController apController;
    private MyApp app = null;
    private Context context;
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    private NetworkState currentNetworkState = null;
    private NetworkState initialNetworkState = null;
    private boolean wifiControlEnabled = true;
    private boolean apControlEnabled = true;
    /**
     * Delays in seconds, multiplied by 1000 when alarms are set. With the defaults, wifi and AP
     * alarms fire about 1000 ms after scheduling and the pause alarm about 3000 ms after. Each
     * value is also put in the intent as an extra.
     */
    private int wifiUpDelaySeconds = 1;
    private int wifiDownDelaySeconds = 1;
    private int apUpDelaySeconds = 1;
    private int apDownDelaySeconds = 1;
    private int unusedDelaySeconds = 1;
    private int netPauseDelaySeconds = 3;
    boolean serviceRunning = true;
    /**
     * A non-null task marks that determineNextPhase has already created a task for that path, so
     * the next visit posts a retry event instead of creating another. The shutdown, stop and
     * loop-finished handlers cancel the tasks and set them back to null.
     */
    private NetworkTask apWaitTask = null;
    private NetworkCallback scanWaitTask = null;
    private boolean wifiDownPending = false;
    private boolean apDownPending = false;
    /**
     * Guarded by synchronizing on the list itself in addCallback and removeCallback.
     */
    ArrayList<ServiceCallback> callbacks = new ArrayList<ServiceCallback>();
    private ServiceBinder binder = new ServiceBinder(this);
    private boolean active = true;
    /**
     * Receives the AP check, scan timer and connect timer messages; set to null in onDestroy.
     */
    private Handler handler = new MainHandler(this);

    BackgroundWorkerHandler backgroundHandler = null;
    private HandlerThread backgroundThread = null;

    /**
     * getLooper waits until the started thread has created its looper, so start() must come before
     * it. The thread is kept so onDestroy can quit it.
     */
    private void startBackgroundThread() {
        HandlerThread handlerThread = new HandlerThread("BackgroundNetworkHandler");
        handlerThread.start();
        backgroundThread = handlerThread;
        backgroundHandler = new BackgroundWorkerHandler(this, handlerThread.getLooper());
    }

    /**
     * Reads the live AP state and decides what happens next. Disabled ends with
     * ApDownSuccessEvent. Intermediate rechecks while waiting is allowed and the budget remains,
     * otherwise it restarts shutdown up to AP_ATTEMPT_MAX_B times, and after that it asks the
     * user. Example: with waiting true and both counters at 0, three intermediate readings
     * schedule three rechecks; the fourth posts EnterApShutdownEvent, with apDownAttemptCount at 1
     * and the recheck count back at 0.
     */
    final void checkAndRetryApDown() {
        Logger.log(TAG, "crap: doCheckandRetryAPDown()");
        // check the current (actual) ap state
        NetworkState o = getCurNetworkState2();
        // Stored so getCurrentNetworkState reports the state this decision was based on.
        setCurrentNetworkState(o);

        if (o.isApDisabled()) {
            Logger.log(TAG, "crap: doCheckandRetryAPDown(): WIFI_AP_Disabled");
            // fire the "ap down success" event
            eventBus.post(new ApDownSuccessEvent());
        } else if (!(o.isApEnabled() || o.isApDisabled())) {
            // the AP is in an intermediate state
            Logger.log(TAG, "crap: doCheckandRetryAPDown(): WIFI_AP_Downing");
            // Only a ShouldApDownCheckWaitEvent opens this recheck path; the count is tested
            // before the increment, so the values 0, 1 and 2 pass and 3 stops.
            if (isApDownCheckWaiting() && AP_DOWN_RETRY_MAX > wifiDownRetryCount) {
                // check again
                wifiDownRetryCount++;
                scheduleCheckApDown();
            } else if (AP_ATTEMPT_MAX_B > apDownAttemptCount) {
                apDownAttemptCount++;
                // restart from entering
                eventBus.post(new EnterApShutdownEvent());
                // Reset so the restarted shutdown gets a fresh recheck budget.
                wifiDownRetryCount = 0;
            } else {
                eventBus.post(new ApManualDownEvent());
                // Both counters go back to 0, so a later shutdown starts with the full budget
                // again.
                wifiDownRetryCount = 0;
                apDownAttemptCount = 0;
            }
        }

        else if (o.isApEnabled()) {
            Logger.log(TAG, "crap: doCheckandRetryAPDown(): WIFI_AP_Enabled");
            // An AP that is still fully enabled gets no recheck; shutdown is restarted directly,
            // within the same attempt limit.
            if (AP_ATTEMPT_MAX_B > apDownAttemptCount) {
                apDownAttemptCount++;
                // restart from entering
                eventBus.post(new EnterApShutdownEvent());
                wifiDownRetryCount = 0;
            } else { // ask the user to disable the ap manually
                eventBus.post(new ApManualDownEvent());
                wifiDownRetryCount = 0;
                apDownAttemptCount = 0;
            }
        }

    }

    @Subscribe
    // fired when the ap has been shut down
    public void onEvent(ApDownSuccessEvent e) {
        Logger.log(TAG, "crap: onEvent(APDownSuccessEvent e)");
        // Only the scan phase and the AP-rest phase continue into configureWifiOn2, which, with
        // the AP off, moves on to the wifi radio. In any other phase this event changes nothing
        // here.
        if (SCAN_PHASE.equals(SmarterWifiService.currentPhase)) {
            configureWifiOn2();
        }
        if (AS_AP_REST_PHASE.equals(SmarterWifiService.currentPhase)) {
            configureWifiOn2();
        }
    }

    /**
     * Same structure as checkAndRetryApDown, for bring-up. Enabled posts ApUpSuccessEvent;
     * intermediate rechecks or retries; disabled retries at once without a recheck. After
     * AP_ATTEMPT_MAX_A retries, ApManualUpEvent is posted and both counters are reset.
     */
    final void checkAndRetryApUp() {
        Logger.log(TAG, "crap: doCheckandRetryAPUp()");
        // check the current (actual) ap state
        NetworkState o = getCurNetworkState2();
        setCurrentNetworkState(o);

        if (o.isApEnabled()) {
            Logger.log(TAG, "crap: doCheckandRetryAPUp(): WIFI_AP_Enabled");
            // fire the "ap up success" event
            eventBus.post(new ApUpSuccessEvent());
        } else if (!(o.isApEnabled() || o.isApDisabled())) {
            Logger.log(TAG, "crap: doCheckandRetryAPUp(): WIFI_AP_Uping");
            // scheduleCheckApUp also sets the phase and step back to AS_AP_PHASE and
            // AAP_STARTUP_AP_WAITING before it sends the check message.
            if (isApUpCheckWaiting() && AP_UP_RETRY_MAX > wifiUpRetryCount) {
                // check again
                wifiUpRetryCount++;
                scheduleCheckApUp();
            }
            // restart from entering
            else if (AP_ATTEMPT_MAX_A > apUpAttemptCount) {
                apUpAttemptCount++;
                // Resetting the recheck count after posting the retry gives the new attempt its
                // full budget of AP_UP_RETRY_MAX rechecks.
                eventBus.post(new RetryApUpEvent());
                wifiUpRetryCount = 0;
            }
            // abort to manual
            else { // ask the user to enable the ap manually
                eventBus.post(new ApManualUpEvent());
                wifiUpRetryCount = 0;
                apUpAttemptCount = 0;
            }
        } else if (o.isApDisabled()) {
            Logger.log(TAG, "crap: doCheckandRetryAPUp(): WIFI_AP_Disabled");
            // still disabled, issue the bring-up again
            if (AP_ATTEMPT_MAX_A > apUpAttemptCount) {
                apUpAttemptCount++;
                eventBus.post(new RetryApUpEvent());
                wifiUpRetryCount = 0;
            } else { // ask the user to enable the ap manually
                eventBus.post(new ApManualUpEvent());
                wifiUpRetryCount = 0;
                apUpAttemptCount = 0;
            }
        }


    }

    @Subscribe
    public void onEvent(ApManualUpEvent e) {
        Logger.log(TAG, "crap: onEvent(ApManualUpEvent e)");
        // Records the manual step so code that reads the static phase and step can see the
        // hand-over, then posts a notice to the user.
        setPhaseAndStep(AS_AP_PHASE, AAP_STARTUP_AP_MANUAL);
        eventBus.post(new UserNoticeEvent("自动打开热点失败，请手动打开热点"));
    }

    @Subscribe
    public void onEvent(ApManualDownEvent e) {
        Logger.log(TAG, "crap: onEvent(ApManualDownEvent e)");
        setPhaseAndStep(AS_AP_PHASE, AAP_SHUTDOWN_AP_MANUAL);
        eventBus.post(new UserNoticeEvent("自动关闭热点失败，请手动关闭热点"));
    }

    /**
     * Ends the scan step when it is still running.
     */
    final void onScanApFinished() {
        Logger.log(TAG, "doFinishScanAP()");
        // The guard ignores the call once the step has moved past SP_DO_SCAN_AP. Called while no
        // match has been found, ScanLoopFinishedEvent leads determineNextPhase, with an empty
        // match list, to the hotspot path.
        if (SCAN_PHASE.equals(SmarterWifiService.currentPhase) && SP_DO_SCAN_AP.equals(SmarterWifiService.currentStep)) {
            // fire the next step message
            eventBus.post(new ScanLoopFinishedEvent());
        }
    }

    /**
     * Connecting to the AP timed out, scan again.
     */
    final void onConnectApTimeout() {
        Logger.log(TAG, "doCheckConnectAPFinished()");
        eventBus.post(new UserNoticeEvent("在10s后连接官方AP失败，重新自动寻找并连接"));
        // Re-entering the scan phase takes a fresh state snapshot and runs configureWifiOn2 again.
        eventBus.post(new EnterScanPhaseEvent());
    }

    /**
     * True whenever WifiManager returns any WifiInfo, whether or not it is associated with a
     * network.
     */
    private boolean hasConnectionInfo() {
        WifiInfo w = wifiManager.getConnectionInfo();

        if (w == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null WifiInfo gives false; otherwise the SSID must equal AP_SSID wrapped in quotes, the
     * form WifiInfo uses.
     */
    private boolean isConnectedToAp() {
        WifiInfo w = wifiManager.getConnectionInfo();
        boolean result = false;
        String connectedSSID;
        if (w == null) {
        } else {
            connectedSSID = w.getSSID();
            if (TextUtils.equals(("\"" + SmarterWifiService.AP_SSID + "\""), connectedSSID)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Hands this instance to the application object before any system service is looked up.
        app = (MyApp) getApplication();
        app.registerService(this);

        context = this.getApplication();
        apController = new ApController(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        supportHelper = new cy(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        netAlarmReceiver = new NetAlarmReceiver();

        // The first alarm is due 20000 ms, that is 20 s, from now on the wall clock.
        long firstAlarmAt = System.currentTimeMillis() + 20000L;
        netAlarmReceiver.schedule(context, firstAlarmAt);

        eventBus = AppComponent.getInstance().getEventBus();
        // On registration Otto calls produceEnterScanPhase for the EnterScanPhaseEvent
        // subscribers, this object included, and delivers a non-null result. A null result is not
        // dispatched, so a scan can start during onCreate only when a kickoff is pending.
        eventBus.register(this);

        this.startBackgroundThread();

        // The callback receives this service and is added to callbacks under the list lock.
        addCallback(new ServiceStateCallback(this));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder object is returned for every bind.
        return binder;
    }


    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        super.onDestroy();
        handler = null;
        eventBus.unregister(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
        // with this context; catching it lets teardown go on to quit the background thread.
        if (netAlarmReceiver != null) {
            try {
                unregisterReceiver(netAlarmReceiver);
            } catch (IllegalArgumentException ignored) {
                // not registered with this context
            }
        }
        if (backgroundThread != null) {
            // Quitting the looper discards the messages it has not yet processed on the background
            // thread.
            backgroundThread.quit();
            backgroundThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the service is not restarted by the system after being killed
        return START_NOT_STICKY;
    }

    /**
     * Cancels only the wifi up and wifi down alarms before stopSelf. The AP, pause and next-loop
     * alarms stay armed, and their broadcasts still go to NetAlarmReceiver.
     */
    public void cancelAllAndStop() {
        cancelWifiDownAlarm2();
        cancelWifiUpAlarm2();

        stopSelf();
    }

    public void postNetServiceActive() {
        eventBus.post(new NetServiceActiveEvent());
    }

    /**
     * AlarmManager.cancel needs a PendingIntent that matches the scheduled one. Keeping the
     * object, and nulling it after cancelling, lets the matching start method arm a new alarm
     * later.
     */
    public void cancelWifiDownAlarm2() {
        Logger.log(TAG, "cancelWifiDownAlarm() cancelling alarm");
        if (wifiDownIntent != null) {
            alarmManager.cancel(wifiDownIntent);
            wifiDownIntent = null;
        }
        wifiDownPending = false;
    }

    public void cancelApDownAlarm2() {
        Logger.log(TAG, "cancelApDownAlarm() cancelling alarm");
        if (apDownIntent != null) {
            alarmManager.cancel(apDownIntent);
            apDownIntent = null;
        }
        wifiDownPending = false;
    }

    public void cancelWifiUpAlarm2() {
        Logger.log(TAG, "cancelWifiUpAlarm()");
        if (wifiUpIntent != null) {
            alarmManager.cancel(wifiUpIntent);
            wifiUpIntent = null;
        }
    }

    public void cancelApUpAlarm2() {
        Logger.log(TAG, "cancelApUpAlarm()");
        if (apUpIntent != null) {
            alarmManager.cancel(apUpIntent);
            apUpIntent = null;
        }
    }

    public void cancelNetServiceActiveAlarm2() {
        Logger.log(TAG, "cancelNetServiceActiveAlarm()");
        if (nsActiveIntent != null) {
            alarmManager.cancel(nsActiveIntent);
            nsActiveIntent = null;
        }
    }

    /**
     * Acts on nsPauseIntent, the same alarm that cancelNsStopAlarm cancels.
     */
    public void cancelNsPauseAlarm() {
        Logger.log(TAG, "cancelWifiDownAlarm() cancelling alarm");
        if (nsPauseIntent != null) {
            alarmManager.cancel(nsPauseIntent);
            nsPauseIntent = null;
        }
    }

    public void cancelNsStopAlarm() {
        Logger.log(TAG, "cancelNSStopAlarm() cancelling alarm");
        if (nsPauseIntent != null) {
            alarmManager.cancel(nsPauseIntent);
            nsPauseIntent = null;
        }
    }

    /**
     * Sets AS_AP_PHASE and AAP_STARTUP_AP_WAITING before sending the message.
     * doGetScanResultsAndCheck2 tests exactly this pair to abandon the hotspot if the AP shows up
     * during the wait.
     */
    public void scheduleCheckApUp() {
        Logger.log(TAG, "onEvent(): scheduleCheckApUpMsg");
        setPhaseAndStep(AS_AP_PHASE, AAP_STARTUP_AP_WAITING);
        sendCheckApUpMessage();
    }

    private void sendCheckApUpMessage() {
        Logger.log(TAG, "sendCheckApUpMsg()");
        // Sent without delay, so the handler sees the message on its next turn.
        Message msg = handler.obtainMessage(MSG_CHECK_AP_UP);
        handler.sendMessage(msg);
    }

    @Subscribe
    public void onEvent(CancelCheckApUpEvent e) {
        Logger.log(TAG, "onEvent(): CancelCheckApUpEvent");
        cancelCheckApUp();
    }

    /**
     * Does not remove queued messages. It sends MSG_CHECK_AP_UP_END, which has the same value as
     * MSG_CHECK_AP_DOWN_END, and the handler decides what that does.
     */
    public void cancelCheckApUp() {
        Logger.log(TAG, "cancelApUpEndMsg()");
        Message msg = handler.obtainMessage(MSG_CHECK_AP_UP_END);
        handler.sendMessage(msg);
    }

    @Subscribe
    public void onEvent(EnterCheckApDownEvent e) {
        Logger.log(TAG, "onEvent(EnterCheckAPDownEvent e)");
        scheduleCheckApDown();
    }

    /**
     * Unlike scheduleCheckApUp, this leaves the phase and step unchanged.
     */
    private void scheduleCheckApDown() {
        Logger.log(TAG, "onEvent(): scheduleCheckApDownMsg");
        sendCheckApDownMessage();
    }

    private void sendCheckApDownMessage() {
        Logger.log(TAG, "crap: sendCheckApDownMsg()");
        Message msg = handler.obtainMessage(MSG_CHECK_AP_DOWN);
        handler.sendMessage(msg);
    }

    @Subscribe
    public void onEvent(CancelCheckApDownEvent e) {
        Logger.log(TAG, "onEvent(): CancelCheckApDownEvent");
        cancelCheckApDown();
    }

    public void cancelCheckApDown() {
        Logger.log(TAG, "crap: cancelApUpEndMsg()");
        // Sent immediately, like the check message itself; cancelling depends on how the handler
        // treats MSG_CHECK_AP_DOWN_CANCEL.
        Message msg = handler.obtainMessage(MSG_CHECK_AP_DOWN_CANCEL);
        handler.sendMessage(msg);
    }

    @Subscribe
    public void onEvent(WifiKickoffEvent e) {
        // Arms the wifi-up alarm directly, without changing the phase or step.
        startWifiEnable2();
    }

    /**
     * Cancels a pending shutdown first, so the up and down alarms are not both armed, then arms
     * the up alarm unless one is already pending. Example: wifiUpDelaySeconds of 1 gives a trigger
     * time 1000 ms after now, and RTC_WAKEUP wakes the device for it.
     */
    @SuppressLint("newapi")
    private void startWifiEnable2() {
        wifiDownPending = false;
        if (wifiDownIntent != null) {

            Logger.log(TAG, "startWifiEnable(), cancelling pending down alarm");
            alarmManager.cancel(wifiDownIntent);
            wifiDownIntent = null;

        }
        if (wifiUpIntent != null) {
            Logger.log(TAG, "Already trying to bring up wifi, not scheduling another bringup");
        } else { // actual start to enable
            Intent netSrvcIntent = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent.putExtra("EXTRA_SWM_WIFI_UP", this.wifiUpDelaySeconds);
            // Request code 1000 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
            // replaces its extras instead of creating a second one.
            wifiUpIntent = PendingIntent.getBroadcast(this.context, 1000, netSrvcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // From KITKAT on, plain set may be deferred and batched, so setExact is used there to
            // keep a delay of about one second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.wifiUpDelaySeconds, wifiUpIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.wifiUpDelaySeconds, wifiUpIntent);
            }
            Logger.log(TAG, "Starting countdown of " + wifiUpDelaySeconds + " to enable wifi");
        }
    }

    /**
     * Cancels any pending bring-up, then arms the down alarm with request code 1001 unless one is
     * pending, and marks wifiDownPending.
     */
    private void startWifiShutdown2() {
        Logger.log(TAG, "startWifiShutdown()");
        cancelWifiUpAlarm2();
        if (wifiDownIntent != null) {
            Logger.log(TAG, "Already trying to bring down wifi, not scheduling another bringdown");
        } else {
            Intent netSrvcIntent2 = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent2.putExtra("EXTRA_SWM_WIFI_DOWN", this.wifiDownDelaySeconds);
            wifiDownIntent = PendingIntent.getBroadcast(this.context, 1001, netSrvcIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.wifiDownDelaySeconds, wifiDownIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.wifiDownDelaySeconds, wifiDownIntent);
            }
            Logger.log(TAG, "Starting countdown of " + wifiUpDelaySeconds + " to enable wifi");
            wifiDownPending = true;
            Logger.log(TAG, "Starting countdown of " + wifiDownDelaySeconds + " to shut down wifi");

        }
    }

    /**
     * Clears both wifi alarm slots, so a down alarm that is still armed cannot later switch wifi
     * off again. Wifi is turned on only when wifiControlEnabled is set.
     */
    public void doWifiEnable2() {
        Logger.log(TAG, "doWifiEnable() wifi enable task triggered");
        cancelWifiUpAlarm2();
        cancelWifiDownAlarm2();
        if (wifiControlEnabled) {
            Logger.log(TAG, "enabling wifi");
            wifiManager.setWifiEnabled(true);
        }

    }

    /**
     * Leaves wifi on when getWifiStatus reports WIFI_ON, meaning enabled and connected. WIFI_IDLE
     * and WIFI_OFF switch it off. With wifiControlEnabled false the status is WIFI_IGNORE, so wifi
     * is also switched off.
     */
    public void doWifiDisable2() {
        Logger.log(TAG, "doWifiDisable() wifi disable task triggered");
        cancelWifiUpAlarm2();
        cancelWifiDownAlarm2();
        if (getWifiStatus() == WifiStatus.WIFI_ON) {
            // Looks like we were going to shut down wifi, but it's connected now, we'll just ignore it.
            Logger.log(TAG, "We were going to shut down wifi, but it's connected now");
            wifiDownPending = false;
        } else {
            Logger.log(TAG, "Shutting down wi-fi, we haven't gotten a link");
            wifiManager.setWifiEnabled(false);
            wifiDownPending = false;
        }
    }


    /**
     * Same pattern as startWifiEnable2 for the hotspot: it clears a pending shutdown and arms the
     * up alarm with request code 1002 unless one is already pending.
     */
    public void startApEnable2() {
        Logger.log(TAG, "crap: startApEnable()");
        apDownPending = false;
        cancelApDownAlarm2();
        if (apUpIntent != null) {
            Logger.log(TAG, "Already trying to bring up ap, not scheduling another bringup");
        } else { // actual start to enable
            Intent netSrvcIntent = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent.putExtra("EXTRA_SWM_AP_UP", this.apUpDelaySeconds);
            apUpIntent = PendingIntent.getBroadcast(this.context, 1002, netSrvcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.apUpDelaySeconds, apUpIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.apUpDelaySeconds, apUpIntent);
            }
            Logger.log(TAG, "Starting countdown of " + this.apUpDelaySeconds + " to enable ap");
        }
    }

    @Subscribe
    public void onEvent(EnterApShutdownEvent e) {
        Logger.log(TAG, "crap: onEvent(EnterAPShutdownEvent e)");
        startApShutdown2();
    }

    /**
     * Cancels any pending bring-up, then arms the shutdown alarm with request code 1003 unless one
     * is armed, so repeated EnterApShutdownEvent retries do not stack alarms.
     */
    private void startApShutdown2() {
        Logger.log(TAG, "crap: startApShutdown()");
        cancelApUpAlarm2();
        if (apDownIntent != null) {
            Logger.log(TAG, "Already trying to bring down ap, not scheduling another bringdown");
        } else {
            Intent netSrvcIntent2 = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent2.putExtra("EXTRA_SWM_AP_DOWN", this.apDownDelaySeconds);
            apDownIntent = PendingIntent.getBroadcast(this.context, 1003, netSrvcIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.apDownDelaySeconds, apDownIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.apDownDelaySeconds, apDownIntent);
            }
            apDownPending = true;
            Logger.log(TAG, "Starting countdown of " + this.apDownDelaySeconds + " to shut down ap");
        }
    }

    /**
     * Clears both AP alarms before switching. The outcome is not checked here; checkAndRetryApUp
     * reads the AP state separately.
     */
    public void doApEnable2() {
        Logger.log(TAG, "doApEnable() ap enable task triggered");
        cancelApUpAlarm2();
        cancelApDownAlarm2();
        apController.setApEnabled(true);
    }

    /**
     * Same as doApEnable2 for switching the AP off, also clearing apDownPending.
     */
    public void doApDisable2() {
        Logger.log(TAG, "doApDisable() ap disable task triggered");
        cancelApUpAlarm2();
        cancelApDownAlarm2();
        apController.setApEnabled(false);
        apDownPending = false;
    }

    /**
     * Clears the wifi, AP and pause alarms and resets the scan and connect counters, so a
     * reactivated service starts scanning from a clean state. The next-loop alarm is not touched.
     */
    public void doNetServiceActive2() {
        Logger.log(TAG, "doNetServiceActive() network service active task triggered");
        cancelWifiUpAlarm2();
        cancelWifiDownAlarm2();
        cancelApUpAlarm2();
        cancelApDownAlarm2();
        cancelNsPauseAlarm();
        scanRetryCount = 0;
        connectRetryCount = 0;
        // Because Otto queues events posted inside a handler, the scan phase starts after this
        // method returns, followed by the notice.
        eventBus.post(new EnterScanPhaseEvent());
        eventBus.post(new UserNoticeEvent("重新“启动领感网络服务”"));
    }

    /**
     * Arms the pause alarm with request code 1004, which is due 3000 ms after now with the default
     * of 3 s. A pause that is already counting down is left as it is.
     */
    private void startScheduleNsStop() {
        Logger.log(TAG, "startScheduleNSStop()");
        if (nsPauseIntent != null) {
            Logger.log(TAG, "Already trying to pause network service, not scheduling another stop");
        } else {
            Intent netSrvcIntent2 = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent2.putExtra("EXTRA_NETSRVC_PAUSE", this.netPauseDelaySeconds);
            nsPauseIntent = PendingIntent.getBroadcast(this.context, 1004, netSrvcIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.netPauseDelaySeconds, nsPauseIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * this.netPauseDelaySeconds, nsPauseIntent);
            }
            Logger.log(TAG, "Starting countdown of " + this.netPauseDelaySeconds + " to stop network service");
        }
    }

    public void doScheduleNsStop() {
        Logger.log(TAG, "doScheduleNSStop() network service stop task triggered, do ----- ----- vstopSelf()");
        // Nulled before the cancel calls, so cancelNsPauseAlarm finds nothing to cancel, and a
        // later PauseNetServiceEvent can arm a new alarm. A ResumeNetServiceEvent after this point
        // takes the NetServiceActiveEvent branch.
        nsPauseIntent = null;

        eventBus.post(new NetServiceStopEvent());
        // cancel every pending timer and running task
        cancelWifiUpAlarm2();
        cancelWifiDownAlarm2();
        cancelApUpAlarm2();
        cancelApDownAlarm2();
        cancelNsPauseAlarm();
        // Tasks are cancelled and dropped so that determineNextPhase creates new ones after a
        // resume.
        if (apWaitTask != null) {
            apWaitTask.cancel();
            apWaitTask = null;
        }
        if (scanWaitTask != null) {
            scanWaitTask.cancel();
            scanWaitTask = null;
        }
        eventBus.post(new UserNoticeEvent("执行“暂停领感网络服务”成功"));
    }

    private void doCancelNsStop() {
        Logger.log(TAG, "doCancelNSStop()");
        cancelNsStopAlarm();
    }


    @Subscribe
    public void onEvent(NetServiceActiveEvent e) {
        // ACTIVE_PHASE lasts only until the EnterScanPhaseEvent posted by doNetServiceActive2 is
        // handled, which sets SCAN_PHASE.
        setPhaseAndStep(ACTIVE_PHASE, null);
        doNetServiceActive2();
    }

    @Subscribe
    public void onEvent(PauseNetServiceEvent e) {
        // Arms the alarm before switching to PAUSE_PHASE. The notice starts with the delay: with
        // the default 3, the message begins "3".
        startScheduleNsStop();
        setPhaseAndStep(PAUSE_PHASE, null);
        String m = netPauseDelaySeconds + "秒后“暂停领感网络服务”";
        eventBus.post(new UserNoticeEvent(m));
    }

    @Subscribe
    public void onEvent(CancelPauseEvent e) {
        // Switches straight to SCAN_PHASE with SP_PREPARE_WIFI_ON but does not call
        // configureWifiOn2; the scan resumes when something next posts the event that starts it.
        doCancelNsStop();
        setPhaseAndStep(SCAN_PHASE, SP_PREPARE_WIFI_ON);
        eventBus.post(new UserNoticeEvent("取消“暂停领感网络服务”"));
    }

    @Subscribe
    public void onEvent(ResumeNetServiceEvent e) {
        // A non-null nsPauseIntent means a pause is still counting down, so it is cancelled. Null
        // means the pause has already run or was never armed, so the service is reactivated.
        if (nsPauseIntent == null) {
            eventBus.post(new NetServiceActiveEvent());
        } else {
            eventBus.post(new CancelPauseEvent());
        }
    }

    @Subscribe
    public void onEvent(ServiceStopRequestEvent e) {
        // Arms the wifi shutdown alarm, then posts NetServiceResumeEvent.
        startWifiShutdown2();
        eventBus.post(new NetServiceResumeEvent());
    }

    /**
     * Builds a fresh snapshot on each call. The AP and wifi flags come from ApController, and only
     * with wifi enabled are the wifi state and network type filled. No active network gives
     * WIFI_NETWORK_TYPE_NONE; a wifi network gives TYPE_WIFI plus the connection info; any other
     * network gives NETWORK_TYPE_OTHER.
     */
    public NetworkState getCurNetworkState2() {
        Logger.log(TAG, "getCurNetworkState()");
        NetworkState o = new NetworkState();

        o.setApEnabled(apController.isApEnabled());
        Boolean wifiIsEnabled = apController.isWifiEnabled();
        o.setWifiEnabled(wifiIsEnabled);
        if (wifiIsEnabled) {
            o.setWifiState(wifiManager.getWifiState());
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (null == networkInfo) {
                o.setNetworkType(WIFI_NETWORK_TYPE_NONE);
            } else {
                // The raw type set here is overwritten by both branches below.
                o.setNetworkType(networkInfo.getType());
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    o.setNetworkType(ConnectivityManager.TYPE_WIFI);
                    o.setConnectionInfo(wifiManager.getConnectionInfo());
                } else {
                    o.setNetworkType(NETWORK_TYPE_OTHER);
                }
            }
        }
        return o;
    }


    @Subscribe
    // consumes a pending kickoff and enters the scan phase
    public void onEvent(WifiKickoffEvent2 e) {
        Logger.log(TAG, "onEvent(): WifiKickoff");
        if (MyApp.kickoffPending) {
            // Clearing the flag before posting makes the kickoff single-use: another
            // WifiKickoffEvent2 does nothing until MyApp.kickoffPending is set again.
            // produceEnterScanPhase consumes the same flag.
            MyApp.kickoffPending = false;
            eventBus.post(new EnterScanPhaseEvent());

        }
    }

    @Subscribe
    public void onEvent(EnterScanPhaseEvent e) {
        Logger.log(TAG, "onEvent(): EnterScanPhase");
        currentNetworkState = getCurNetworkState2();
        // currentPhase is null before any phase has been set, so initialNetworkState records the
        // state the service found on its first entry.
        if (null == SmarterWifiService.currentPhase) {
            initialNetworkState = getCurNetworkState2();
        }
        setPhaseAndStep(SCAN_PHASE, SP_PREPARE_WIFI_ON);
        configureWifiOn2();
    }

    @Produce
    public EnterScanPhaseEvent produceEnterScanPhase() {
        // Returns null unless scanning is enabled, the host is ready and a kickoff is pending. In
        // that case the kickoff is consumed and an event is produced, which Otto delivers to the
        // subscriber that is registering.
        EnterScanPhaseEvent ret = null;
        Logger.log(TAG, "produceEnterScanPhase()");
        if (MyApp.scanEnabled) {
            currentNetworkState = getCurNetworkState2();
            if (MyApp.isHostReady() && MyApp.kickoffPending) {
                MyApp.kickoffPending = false;
                ret = new EnterScanPhaseEvent();
            }
        }
        return ret;
    }

    @Subscribe
    public void onEvent(ConfigureWifiOnEvent e) {
        Logger.log(TAG, "onEvent(): ConfigureWifiOnEvent");
        configureWifiOn2();
    }

    /**
     * Gets the radios ready for the current phase. Any AP that is not fully disabled is shut down
     * and watched through the down check. With the AP off, the wifi state decides: disabling and
     * enabling only log, disabled arms the up alarm, and enabled acts according to the phase.
     */
    public void configureWifiOn2() {
        Logger.log(TAG, "zzf2: configureWifiOn()");
        cancelWifiUpAlarm2();
        cancelWifiDownAlarm2();

        NetworkState o = getCurNetworkState2();
        setCurrentNetworkState(o);

        if (o.isApEnabled()) {
            Logger.log(TAG, "crap: configureWifiOn(): WIFI_AP_Enabled");
            // bring the ap down and watch it
            startApShutdown2();
            // The down check ends in ApDownSuccessEvent, whose handler calls this method again in
            // the scan and AP-rest phases. With the AP off, that second pass moves on to the wifi
            // radio.
            scheduleCheckApDown();
        } else if (!(o.isApEnabled() || o.isApDisabled())) {
            // the AP is in an intermediate state
            Logger.log(TAG, "configureWifiOn(): WIFI_AP_Disabling");
            startApShutdown2();
            scheduleCheckApDown();
        } else if (o.isApDisabled()) {
            Logger.log(TAG, "configureWifiOn(): WIFI_AP_Disabled");
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLING: {
                    Logger.log(TAG, "configureWifiOn(): WIFI_STATE_DISABLING");
                    break;
                }
                case WifiManager.WIFI_STATE_DISABLED: {
                    Logger.log(TAG, "configureWifiOn(): WIFI_STATE_DISABLED");
                    // Only an alarm is armed; this call starts no scan, so the scan begins when
                    // this method runs again and finds wifi enabled.
                    startWifiEnable2();
                    break;

                }
                case WifiManager.WIFI_STATE_ENABLING: {
                    Logger.log(TAG, "configureWifiOn(): WIFI_STATE_ENABLING");
                    break;
                }
                case WifiManager.WIFI_STATE_ENABLED: {
                    Logger.log(TAG, "configureWifiOn(): WIFI_STATE_ENABLED");
                    if (getCurrentPhase().equals(PAUSE_PHASE)) {
                        eventBus.post(new NetServicePauseEvent());
                    }
                    // In SCAN_PHASE, an enabled radio starts the scan step.
                    if (SCAN_PHASE.equals(SmarterWifiService.currentPhase)) {
                        eventBus.post(new ScanStartEvent());
                    }
                    // The AP-rest phase arrives here after HostNextLoopUpEvent shut the AP down
                    // and wifi came back on; the user is told the rest has begun.
                    if (AS_AP_REST_PHASE.equals(SmarterWifiService.currentPhase)) {
                        // finally tell user nicely.
                        eventBus.post(new UserNoticeEvent("热点成功关闭，歇会吧~"));
                    }
                    break;
                }

                case WifiManager.WIFI_STATE_UNKNOWN: {
                    Logger.log(TAG, "configureWifiOn(): WIFI_STATE_UNKNOWN");
                    eventBus.post(new UserNoticeEvent("configureWifiOn(): WIFI_STATE_UNKNOWN"));
                    break;
                }
            }

        }
    }

    /**
     * SCAN PHASE step, do
     */
    @Subscribe
    public void onEvent(ScanStartEvent e) {
        Logger.log(TAG, "onEvent(): SPDoScanAPStep");
        // Keeps the phase and moves to SP_DO_SCAN_AP, the step that onScanApFinished and
        // doGetScanResults2 test for.
        setPhaseAndStep(SmarterWifiService.currentPhase, SP_DO_SCAN_AP);
        // The 5 s timer message is queued before the scan starts, so it exists even if no scan
        // results ever arrive.
        scheduleScanApSnds();
        doScanAp();
    }

    /**
     * Synchronized on the service like the schedule methods. removeMessages also removes
     * MSG_SCAN_AP_WAIT, which has the same value 2.
     */
    public synchronized void cancelScanApSnds() {
        Logger.log(TAG, "timer: cancelScanAPSnds()");
        handler.removeMessages(MSG_SCAN_AP_SNDS);
    }

    public synchronized void scheduleScanApSnds() {
        Logger.log(TAG, "timer: scheduleScanAPSnds()");
        Message msg = handler.obtainMessage(MSG_SCAN_AP_SNDS);
        // after 5s
        handler.sendMessageDelayed(msg, 5 * 1000);
    }

    public synchronized void rescheduleScanApSnds() {
        Logger.log(TAG, "timer: reScheduleScanAPSnds()");
        // Removing first keeps at most one scan timer queued, and the 5 s are counted from this
        // call.
        cancelScanApSnds();
        Message msg = handler.obtainMessage(MSG_SCAN_AP_SNDS);
        // after 5s
        handler.sendMessageDelayed(msg, 5 * 1000);
    }

    /**
     * Removes the stored networks whose quoted SSID equals AP_SSID, then saves the configuration
     * after each removal. When nothing matches, no change is written.
     */
    public void doConfigureApClean() {
        Logger.log(TAG, "doConfigureAPClean");
        List<WifiConfiguration> configuredNetWorks = wifiManager.getConfiguredNetworks();

        List<WifiConfiguration> lc = new ArrayList<>();
        for (WifiConfiguration wc : configuredNetWorks) {
            if (wc.SSID != null && wc.SSID.equals("\"" + SmarterWifiService.AP_SSID + "\"")) {
                lc.add(wc);
            }
        }

        if (lc.size() > 0) {
            // remove every saved configuration of the AP
            for (WifiConfiguration wc : lc) {
                wifiManager.removeNetwork(wc.networkId);
                wifiManager.saveConfiguration();
            }
            Logger.log(TAG, "doConfigureAPClean " + lc.size());
            lc.clear();
        }

    }

    /**
     * Starts a wifi scan; the results arrive at the scan receiver.
     */
    public void doScanAp() {
        Logger.log(TAG, "doScanAP()");
        // A new receiver is created and registered on each call, including the repeat scans
        // started from doGetScanResults2.
        scanReceiver = new WifiScanReceiver(context);
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Logger.log(TAG, "doScanAP(), Before: " + Integer.valueOf(wifiManager.getScanResults().size()).toString());
        // startScan only requests a scan; the results come later through the
        // SCAN_RESULTS_AVAILABLE_ACTION broadcast.
        wifiManager.startScan();

    }

    @Subscribe
    public void onEvent(ScanApEvent e) {
        Logger.log(TAG, "onEvent(): SPGetScanResultStep");
        setActive(false);
        // The step moves to SP_GET_SCAN_RESULTS only in the scan phase, and doGetScanResults2
        // continues the scan loop only with that step. During AWP_CONNECTING_AP it instead checks
        // whether the AP has vanished.
        if (currentPhase.equals(SCAN_PHASE)) {
            setPhaseAndStep(SmarterWifiService.currentPhase, SP_GET_SCAN_RESULTS);
        }
        doGetScanResults2();
    }

    /**
     * ScanResult.SSID is unquoted, so AP_SSID is compared directly. Example: two results named
     * AP_SSID give a size of 2, so the scan timer is cancelled and ScanLoopFinishedEvent is
     * posted. Zero results set the step back to SP_DO_SCAN_AP and scan again while the 5 s timer
     * keeps running.
     */
    public void doGetScanResults2() {
        List<ScanResult> lc = wifiManager.getScanResults();
        Logger.log(TAG, "doGetScanResults(), After: " + ((Integer) lc.size()).toString());
        matchingScanResults.clear();
        for (ScanResult wr : lc) {
            if (AP_SSID.equals(wr.SSID)) {
                matchingScanResults.add(wr);
            }
        }

        //For step check
        if (SCAN_PHASE.equals(SmarterWifiService.currentPhase) && SP_GET_SCAN_RESULTS.equals(SmarterWifiService.currentStep)) {
            if (matchingScanResults.size() > 0) {
                cancelScanApSnds();
                eventBus.post(new ScanLoopFinishedEvent());
            } else {
                setPhaseAndStep(SmarterWifiService.currentPhase, SP_DO_SCAN_AP);
                doScanAp();
            }
        }

        // the AP disappeared while we were connecting to it
        if (AWP_CONNECTING_AP == SmarterWifiService.currentStep) {
            // Losing the AP from the scan while connecting restarts the whole scan phase.
            if (matchingScanResults.size() == 0) {
                eventBus.post(new EnterScanPhaseEvent());
            }
        }
    }

    @Subscribe
    public void onEvent(ScanLoopFinishedEvent e) {
        Logger.log(TAG, "onEvent(): SPDetermineNextPhaseStep");
        // The step is set before deciding, so a late scan result that checks for
        // SP_GET_SCAN_RESULTS no longer continues the scan loop.
        setPhaseAndStep(SmarterWifiService.currentPhase, SP_DETERMINE_NEXT_PHASE);
        determineNextPhase();
    }

    /**
     * On the first visit down each path a task object is created; later visits post that path's
     * retry event instead. Example: the first scan that finds the AP creates scanWaitTask, and the
     * next one posts ApConnectCheckEvent. No match with apWaitTask already set posts
     * RetryApUpEvent.
     */
    public void determineNextPhase() {
        // connect to the AP when it was found, otherwise bring up our own
        if (matchingScanResults.size() > 0) {
            if (scanWaitTask == null) {
                scanWaitTask = new NetworkCallback(this.getApplication());
            } else {
                eventBus.post(new ApConnectCheckEvent());
            }
        } else {
            if (apWaitTask == null) {
                apWaitTask = new NetworkTask(this.getApplication());
            } else {
                eventBus.post(new RetryApUpEvent());
            }
        }
    }

    @Subscribe
    public void onEvent(StartApEvent e) {
        Logger.log(TAG, "crap: onEvent(): AAPGetScanResultStep");
        // Re-reads the scan results while the hotspot is starting, to see whether the AP has
        // appeared.
        doGetScanResultsAndCheck2();
    }

    /**
     * Filters the same way as doGetScanResults2 but is used during hotspot bring-up. If the AP
     * appears during AAP_STARTUP_AP_WAITING, it returns to the scan phase, cancels the up check
     * and calls configureWifiOn2, which shuts the starting AP down.
     */
    public void doGetScanResultsAndCheck2() {
        Logger.log(TAG, "crap: doGetScanResultsAndCheck()");
        List<ScanResult> lc = wifiManager.getScanResults();
        Logger.log(TAG, "crap: doGetScanResultsAndCheck(): " + ((Integer) lc.size()).toString());
        matchingScanResults.clear();
        for (ScanResult wr : lc) {
            Logger.log(TAG, "crap: doGetScanResultsAndCheck() " + wr.SSID);
            if (AP_SSID.equals(wr.SSID)) {
                matchingScanResults.add(wr);
            }
        }

        if (AS_AP_PHASE.equals(SmarterWifiService.currentPhase)
                && AAP_STARTUP_AP_WAITING.equals(SmarterWifiService.currentStep) && matchingScanResults.size() > 0) {
            // the official AP showed up, give up starting our own hotspot
            Logger.log(TAG, "point: crap: doGetScanResultsAndCheck(): 突然发现官方AP，放弃启动自身热点！");
            // The phase is set before configureWifiOn2, so its SCAN_PHASE branches apply once the
            // AP is down.
            setPhaseAndStep(SCAN_PHASE, SP_PREPARE_WIFI_ON);
            cancelCheckApUp();
            configureWifiOn2();
        }
    }

    public synchronized void cancelWaitConnectApStatus() {
        Logger.log(TAG, "timer: cancelWaitConnectAPStatus();");
        // Also removes MSG_CONNECT_AP_WAIT, which has the same value 3.
        handler.removeMessages(MSG_CONNECT_AP_STATUS);
    }

    public synchronized void scheduleWaitConnectApTimes2() {
        Logger.log(TAG, "timer: scheduleWaitConnectApTimes();");
        // The timer is due 10 * 1000 = 10000 ms after this call; confirmApConnection removes it on
        // success.
        Message msg = handler.obtainMessage(MSG_CONNECT_AP_STATUS);
        // after 10s
        handler.sendMessageDelayed(msg, 10 * 1000);
    }

    public void addCallback(ServiceCallback cb) {
        try {
            // A null callback is logged and dropped rather than stored, so the list never holds
            // null.
            if (cb == null) {
                Log.e(TAG, "Got a null callback?");
                return;
            }
            synchronized (callbacks) {
                callbacks.add(cb);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Got NPE in addcallback, caught, but not sure what happened");
        }
    }

    public void removeCallback(ServiceCallback cb) {
        if (cb == null) {
            Log.e(TAG, "Got a null callback?");
            return;
        }
        synchronized (callbacks) {
            callbacks.remove(cb);
        }
    }

    /**
     * Combines the radio state with the wifi link. ENABLED or ENABLING with a connected wifi
     * NetworkInfo gives WIFI_ON; on but not connected gives WIFI_IDLE; anything else gives
     * WIFI_OFF. WIFI_BLOCKED is never returned by this method.
     */
    public WifiStatus getWifiStatus() {
        WifiStatus wifiStatus;
        boolean wifiIsOn = false;
        boolean wifiIsConnected = false;
        if (wifiControlEnabled) {
            int o = wifiManager.getWifiState();
            switch (o) {
                case WifiManager.WIFI_STATE_ENABLED:
                case WifiManager.WIFI_STATE_ENABLING:
                    wifiIsOn = true;
                    break;
            }
            NetworkInfo l = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A null NetworkInfo is treated as disconnected, just like a link that is still
            // associating or getting an address.
            if (l == null || !l.isConnected()) {
                // either we're still in the process of connecting, or doing
                // a DHCP, or disconnected, we'll call Disconnected
                wifiIsConnected = false;
            } else {
                wifiIsConnected = true;
            }
            if (wifiIsOn && wifiIsConnected) {
                wifiStatus = WifiStatus.WIFI_ON;
            } else if (wifiIsOn && !wifiIsConnected) {
                wifiStatus = WifiStatus.WIFI_IDLE;
            } else {
                wifiStatus = WifiStatus.WIFI_OFF;
            }
        } else {
            wifiStatus = WifiStatus.WIFI_IGNORE;
        }
        return wifiStatus;
    }

    /**
     * Maps a status to its string resource; WIFI_IGNORE and any value without its own case fall
     * through to the ignore string.
     */
    public static int getWifiStatusResId(WifiStatus s) {
        int r;
        switch (s) {
            case WIFI_BLOCKED:
                r = R.string.wifistate_blocked;
                break;
            case WIFI_IDLE:
                r = R.string.wifistate_idle;
                break;
            case WIFI_ON:
                r = R.string.wifistate_on;
                break;
            case WIFI_OFF:
                r = R.string.wifistate_off;
                break;
            case WIFI_IGNORE:
            default:
                r = R.string.wifistate_ignore;
                break;
        }
        return r;
    }

    /**
     * Moves the current values into previous before overwriting them, so previous holds the pair
     * from before the latest call. Setting the same pair twice makes previous equal to current.
     * The four writes happen under the service's lock.
     */
    public void setPhaseAndStep(NetworkPhase2 phase, NetworkPhase step) {
        synchronized (this) {
            setPreviousPhase(SmarterWifiService.currentPhase);
            setPreviousStep(currentStep);
            setCurrentPhase(phase);
            setCurrentStep(step);
        }
    }

    private void saveCurrentPhaseStep() {
        synchronized (this) {
            previousPhaseBackup = SmarterWifiService.currentPhase;
            previousStepBackup = currentStep;
        }
    }

    @Subscribe
    public void onEvent(ApConnectedEvent e) {
        Logger.log(TAG, "onEvent(): AWPConnectedAP");
        confirmApConnection(e);
    }

    public void confirmApConnection(ApConnectedEvent e) {
        Logger.log(TAG, "point:");
        Logger.log(TAG, "point: confirmAPConnection() -------------------->");
        Logger.log(TAG, "point: confirmAPConnection() -------------------->");
        Logger.log(TAG, "point: confirmAPConnection()");
        WifiInfo w = e.getWifiInfo();
        String connectedSSID;
        // A null WifiInfo or an empty SSID ends the method with no change, and the connect timer
        // keeps running.
        if (w != null && !TextUtils.isEmpty(w.getSSID())) {
            connectedSSID = w.getSSID();
            if (TextUtils.equals(("\"" + SmarterWifiService.AP_SSID + "\""), connectedSSID)) {
                // success connect
                Logger.log(TAG, "point: succussfully connect to AP");
                // stop timer
                cancelWaitConnectApStatus();
                setPhaseAndStep(getCurrentPhase(), AWP_CONNECTED_AP_SUCCESS);
                synchronized (this) {
                    // The two flags and the role are written in one block so they change together.
                    MyApp.isServer = false;
                    MyApp.isClient = true;
                    MyApp.setRole(AppRole.BE_CLIENT);
                }
                app.startClientMode();
                scanRetryCount = 0;
                connectRetryCount = 0;
                eventBus.post(new UserNoticeEvent("Client: 成功连接官方热点"));
                eventBus.post(new ClientConnectedEvent());
            } else {
                // connected to another network, scan again
                eventBus.post(new EnterScanPhaseEvent());
            }
        }
    }

    @Subscribe
    public void onEvent(ApUpSuccessEvent e) {
        Logger.log(TAG, "onEvent(): AAPApUpSuccessStep");
        confirmApSuccessUp(e);
    }

    /**
     * The server-side counterpart of confirmApConnection: it records AAP_STARTUP_AP_SUCCESS, sets
     * the server flags and role, starts server mode and resets the counters.
     */
    public void confirmApSuccessUp(ApUpSuccessEvent e) {
        Logger.log(TAG, "crap: point:");
        Logger.log(TAG, "crap: point: confirmAPSuccessUp() +++++++++++++++++++++++++++++++++>");
        Logger.log(TAG, "crap: point: confirmAPSuccessUp() +++++++++++++++++++++++++++++++++>");
        Logger.log(TAG, "crap: point: confirmAPSuccessUp()");
        setPhaseAndStep(AS_AP_PHASE, AAP_STARTUP_AP_SUCCESS);
        synchronized (this) {
            MyApp.isServer = true;
            MyApp.isClient = false;
            MyApp.setRole(AppRole.BE_SERVER);
        }
        app.startServerMode();
        scanRetryCount = 0;
        connectRetryCount = 0;
        eventBus.post(new UserNoticeEvent("Server: " + "成功创建官方热点"));
    }

    @Subscribe
    public void onEvent(ShutdownEvent e) {
        // Cancels both tasks before stopSelf; alarms are left as they are, and onDestroy then
        // unregisters from the bus.
        if (apWaitTask != null) {
            apWaitTask.cancel();
            apWaitTask = null;
        }
        if (scanWaitTask != null) {
            scanWaitTask.cancel();
            scanWaitTask = null;
        }
        stopSelf();
    }


    /**
     * Ends a client loop. It drops the scan task, enters the wifi-rest phase, forgets the current
     * network and any saved AP profiles, drops and reconnects the link, and arms the next-loop
     * alarm.
     */
    @Subscribe
    public void onEvent(CsOneLoopFinishedEvent e) {
        Logger.log(TAG, "onEvent() zzf5.2: CSOneLoopFinishedToNet");
        // start next dedicated loop
        if (scanWaitTask != null) {
            scanWaitTask.cancel();
            scanWaitTask = null;
        }
        setPhaseAndStep(AS_WIFI_REST_PHASE, null);
        // removeCurrentWifiNetwork reads the live connection info, so it runs before reconnectWifi
        // disconnects.
        removeCurrentWifiNetwork();
        doConfigureApClean();
        reconnectWifi();
        //for next loop
        scheduleHostNextScanUp2();
    }

    /**
     * Ends a host loop. It drops the AP task, enters the AP-rest phase and arms the next-loop
     * alarm; configureWifiOn2 then shuts the AP down, and the ApDownSuccessEvent handler carries
     * on to the wifi radio.
     */
    @Subscribe
    public void onEvent(HostNextLoopUpEvent e) {
        Logger.log(TAG, "onEvent() zzf5.2: SLOneLoopFinishedToNet");
        // start next dedicated loop
        if (apWaitTask != null) {
            apWaitTask.cancel();
            apWaitTask = null;
        }
        setPhaseAndStep(AS_AP_REST_PHASE, null);
        //for next loop
        scheduleHostNextScanUp2();
        configureWifiOn2();
    }

    /**
     * Returns false only when wifi is on but there is no connection info. With wifi off, nothing
     * is removed and the method returns true.
     */
    public boolean removeCurrentWifiNetwork() {
        if (wifiManager.isWifiEnabled()) {

            WifiInfo connInfo = wifiManager.getConnectionInfo();
            if (connInfo == null) {
                return false;
            } else {
                int netid = connInfo.getNetworkId();
                wifiManager.removeNetwork(netid);

                wifiManager.saveConfiguration();
            }
        }
        return true;
    }

    public void reconnectWifi() {
        // Dropping the link and calling reconnect asks wifi to join one of the networks still
        // saved.
        Boolean disconnected = wifiManager.disconnect();
        wifiManager.reconnect();
    }

    public void cancelHostNextLoopUpAlarm2() {
        Logger.log(TAG, "zzf5.2: cancelHostNextLoopUpAlarm()");
        if (hostNextScanIntent != null) {
            alarmManager.cancel(hostNextScanIntent);
            hostNextScanIntent = null;
        }
    }

    /**
     * The delay depends on the role: 45 s as server and 30 s as client, so a server gets 45 * 1000
     * = 45000 ms. Any other role leaves 0 and logs it, which makes the alarm due at once.
     */
    private void scheduleHostNextScanUp2() {
        Logger.log(TAG, "zzf5.2: scheduleHostNextScanUp()");
        int delaysnds = 0;

        if (AppRole.BE_SERVER == MyApp.role) {
            delaysnds = 45;
        }
        if (AppRole.BE_CLIENT == MyApp.role) {
            delaysnds = 30;
        }
        if (0 == delaysnds) {
            Logger.log(TAG, "bad: zzf5.2: scheduleHostNextScanUp() delaysnds == 0");
        }
        // Cancelling first nulls hostNextScanIntent, so the else branch below always runs and each
        // call replaces any armed next-loop alarm with one counted from now.
        cancelHostNextLoopUpAlarm2();
        if (hostNextScanIntent != null) {
            Logger.log(TAG, "bad: Already trying to bring next loop, not scheduling another next loop");
        } else {
            Intent netSrvcIntent2 = new Intent(this.context, NetAlarmReceiver.class);
            netSrvcIntent2.putExtra("EXTRA_HOST_NEXTSCANUP", delaysnds);
            hostNextScanIntent = PendingIntent.getBroadcast(this.context, 1005,
                    netSrvcIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Exact alert for newer phones
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * delaysnds, hostNextScanIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * delaysnds, hostNextScanIntent);
            }
            Logger.log(TAG, "Starting countdown of " + delaysnds + " to next loop");
        }
    }

    public void doHostNextLoopUp2() {
        Logger.log(TAG, "point: zzf5.2: doHostNextLoopUp() " + getCurrentPhase().name());
        // A new loop starts only from a rest phase. Otherwise the alarm is armed again, and the
        // loop waits another 30 or 45 s.
        if (AS_AP_REST_PHASE.equals(getCurrentPhase()) || AS_WIFI_REST_PHASE.equals(getCurrentPhase())) {
            eventBus.post(new HostOneLoopStartEvent());
        } else {
            // not resting yet, wait for the next loop
            scheduleHostNextScanUp2();
        }
    }

    @Subscribe
    public void onEvent(HostOneLoopStartEvent e) {
        Logger.log(TAG, "onEvent() zzf5.2: HostOneLoopStart");
        // A new loop starts with the scan phase, which first makes sure the AP is off and wifi is
        // on.
        eventBus.post(new EnterScanPhaseEvent());
    }

    /**
     * Callback required by EventListener; it does nothing here.
     */
    @Override
    public void update(EventSource source, Object data) {

    }


    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Replaces the manager used by every wifi call made after this.
     */
    public void setWifiManager(WifiManager mWifiManager) {
        this.wifiManager = mWifiManager;
    }

    public static NetworkPhase2 getCurrentPhase() {
        return currentPhase;
    }

    public static NetworkPhase getCurrentStep() {
        return currentStep;
    }

    public NetworkState getCurrentNetworkState() {
        return currentNetworkState;
    }

    /**
     * Overwritten by each getCurNetworkState2 snapshot taken in configureWifiOn2 and in the AP
     * check methods.
     */
    public void setCurrentNetworkState(NetworkState currentNetworkState) {
        this.currentNetworkState = currentNetworkState;
    }

    public NetworkState getInitialNetworkState() {
        return initialNetworkState;
    }

    public void setInitialNetworkState(NetworkState initialNetworkState) {
        this.initialNetworkState = initialNetworkState;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCheckWaiting() {
        return apCheckWaiting;
    }

    @Subscribe
    public void onEvent(ShouldApCheckWaitEvent e) {
        Logger.log(TAG, "onEvent(ShouldAPCheckerWaitEvent e)");
        setCheckWaiting(true);
    }

    public void setCheckWaiting(boolean checkWaiting) {
        this.apCheckWaiting = checkWaiting;
    }

    public boolean isApUpCheckWaiting() {
        return apUpCheckWaiting;
    }

    @Subscribe
    public void onEvent(ShouldApUpCheckWaitEvent e) {
        Logger.log(TAG, "onEvent(ShouldAPUpCheckerWaitEvent e)");
        // From here on, checkAndRetryApUp may recheck an intermediate AP state instead of retrying
        // at once.
        setApUpCheckWaiting(true);
    }

    public void setApUpCheckWaiting(boolean apUpCheckWaiting) {
        this.apUpCheckWaiting = apUpCheckWaiting;
    }

    public boolean isApDownCheckWaiting() {
        return apDownCheckWaiting;
    }

    @Subscribe
    public void onEvent(ShouldApDownCheckWaitEvent e) {
        Logger.log(TAG, "onEvent(ShouldAPDownCheckerWaitEvent e)");
        // From here on, checkAndRetryApDown may recheck an intermediate AP state instead of
        // restarting shutdown at once.
        setApDownCheckWaiting(true);
    }

    public void setApDownCheckWaiting(boolean apDownCheckWaiting) {
        this.apDownCheckWaiting = apDownCheckWaiting;
    }

}
