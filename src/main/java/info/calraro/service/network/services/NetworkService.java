/*
 * A bound Android service that, when created, looks up the connectivity, notification and alarm
 * system services, schedules an alarm through NetAlarmReceiver 20 seconds ahead, registers itself
 * on the application's Otto bus and starts a background HandlerThread with its own handler.
 * Clients reach it through the binder returned by onBind. The two connectivity queries use the
 * ConnectivityManager set in onCreate, so they work only after onCreate has run. onDestroy quits
 * the thread and leaves the bus.
 */
package info.calraro.service.network.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.cy;

import com.bellebex.main.Logger;

import info.calraro.MyApp;
import info.calraro.core.AppComponent;
import info.calraro.service.network.NetworkPhase;
import info.calraro.service.network.NetworkState;

import java.util.ArrayList;

public class NetworkService extends Service{

    public static final String TAG = "NetworkService";

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_OFF = 0;
    private static final int STATE_ON = 1;

    /**
     * Public static state and phase slots that any code in the process can read without a service
     * instance.
     */
    public static NetworkState primaryState;
	public static NetworkPhase primaryMode;
	public static NetworkState secondaryState;
	public static NetworkPhase  secondaryMode;
	public static NetworkState tertiaryState;
    public static NetworkPhase tertiaryMode;

    public static final int DEFAULT_SCAN_DELAY = 100;
	public static final int DEFAULT_CONNECT_DELAY = 100;

    private static final int MAX_RETRIES = 3;
    private static final int MAX_ALARMS = 19;
    private static final int MAX_FAILURES = 19;
    private int retryCount = 0;
    private int alarmCount = 0;
    private int failureCount = 0;
    
    private MyApp app = null;

    private ConnectivityManager connectivityManager = null;
	private boolean wifiEnabled	=	true;
    private boolean mobileEnabled = true;
    private int wifiLevel = 1;
    private int mobileLevel = 1;
    private int wifiPhase = 1;
    private int mobilePhase = 1;
    private int scanPhase = 1;
    private int maxAttempts = MAX_RETRIES;
	private boolean autoConnect	=	true;
    private NotificationManager notificationManager;
    private NetworkTask taskHolder = null;
    private NetworkCallback callbackHolder = null;
    private NetworkMode modeHolder = null;
    private boolean scanPending = false;
    private boolean connectPending = false;

    ArrayList<NetworkEntry> pendingEntries = new ArrayList<NetworkEntry>();
	
	private Handler handler = new ServiceHandler(this);
    BackgroundHandler backgroundHandler = null;
    private HandlerThread backgroundThread = null;
	private Context context;
    private NetworkBinder binder = new NetworkBinder(this);
    private AlarmManager alarmManager;
    private PendingIntent wifiAlarmIntent, mobileAlarmIntent;
    private PendingIntent scanAlarmIntent, connectAlarmIntent;
	private PendingIntent retryAlarmIntent;
	private PendingIntent timeoutAlarmIntent;
    private PendingIntent cleanupAlarmIntent;
    private NetAlarmReceiver netAlarmReceiver;
    private cy notificationHelper;
    private com.squareup.otto.Bus eventBus;

    /**
     * True only when an active network exists and reports connected; with no active network,
     * getActiveNetworkInfo yields null and this returns false.
     */
    public boolean isActiveNetworkConnected(){
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if(null != ni && ni.isConnected()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Checks wifi and mobile separately instead of the active network: it returns false only when
     * each is absent or disconnected, so wifi null with mobile connected gives true. The Boolean
     * result is never null.
     */
    public Boolean isAnyNetworkConnected(){
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if((null == wifiInfo || false == wifiInfo.isConnected()) && (null == mobileInfo || false == mobileInfo.isConnected())){
            return false;
        }else{
            return true;
        }
    }

    private void startBackgroundHandler(){
        HandlerThread ht = new HandlerThread("BackgroundNetworkHandler");
        // The thread has to be started before getLooper, which returns null for a thread that is
        // not alive; the reference is kept so that onDestroy can quit it.
        ht.start();
        backgroundHandler = new BackgroundHandler(this, ht.getLooper());
        backgroundThread = ht;
    }
	
	@Override
	public void onCreate() {
        super.onCreate();
		app = (MyApp) getApplication();
		context = getApplication();
		connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) 
        		context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationHelper = new cy(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        netAlarmReceiver = new NetAlarmReceiver();
        // System.currentTimeMillis() is in milliseconds, so the alarm is set 20000 ms, or 20
        // seconds, after the service is created.
        netAlarmReceiver.scheduleAlarm(context, System.currentTimeMillis() + 20000);
        eventBus = AppComponent.getInstance().getBus();
        eventBus.register(this);
        startBackgroundHandler();
	}

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

	@Override
	public void onDestroy() {
		Logger.log(TAG,"onDestroy()");
		super.onDestroy();
		handler = null;
        // backgroundThread is non-null here because onCreate always calls startBackgroundHandler.
        backgroundThread.quit();
        // Paired with eventBus.register(this) in onCreate.
        eventBus.unregister(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	// START_NOT_STICKY means the system does not recreate the service after killing it unless
    	// new start intents are pending.
    	return START_NOT_STICKY;
    }

}
