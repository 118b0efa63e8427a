/*
 * Bound service that runs Baidu location updates and, after each good fix, uploads the user's
 * position and at intervals fetches nearby people. onCreate starts a HandlerThread, registers with
 * MyApp and the Otto bus, opens the identity databases, then creates and starts a LocationClient
 * with a one-minute scan span. mListener handles each fix: it posts status text, stores
 * MyApp.currentLocation and enqueues background messages, and BackgroundHandler turns these into
 * PostMyLocation and GetNearMan tasks. App events reach update() and are handled on the
 * main-thread mHandler, where a quit event stops the background looper and the service.
 */
package info.calraro.service.lbs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bellebex.main.Logger;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.squareup.otto.Bus;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;
import info.calraro.support.misc.TextHolder;
import info.calraro.modules.OttoBus;

public class LbsService extends Service implements ChangeListener, AfterGetNearManAsyncTaskResponse, AfterPostMyLocAsyncTaskResponse {
    public static final String TAG = "LbsService";

    private IdentityDoc iIdentityDoc;

    /**
     * HANDLE_APPLICATION_QUIT_EVENT goes to mHandler, the other three to mBackgroundHandler; the
     * codes only need to be distinct per handler.
     */
    private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
    private static final int GET_NEAR_MAN_LIST = 3;
    private static final int EXIT = 1;
    private static final int POST_MY_LOC = 2;



    /**
     * Static, so the count persists across service instances in the same process; it picks which
     * fixes also trigger a nearby-people query.
     */
    private static Integer loctimes = 0;
    /**
     * Guards creating, starting and stopping the client so these checks and calls are not
     * interleaved.
     */
    private Object objLock = new Object();
    /**
     * Set when a lookup came from GET_NEAR_MAN_ID_MSG, so that its success re-sends the fetch-ids
     * notice once.
     */
    private Boolean needgetnearmanids = false;

    private LocationClient client = null;
    /**
     * mOption is the lazily built default; DIYoption is set only by setLocationOption.
     */
    private LocationClientOption mOption, DIYoption;

    private ServiceBinder serviceBinder = new ServiceBinder();

    private MyApp myApp = null;

    private Bus eventBus;
    private Context context;

    public class ServiceBinder extends Binder {
        /**
         * Only callers in the same process can cast the binder to reach this instance.
         */
        LbsService getService() {
            return LbsService.this;
        }
    }

    public LbsService() {}

    @Override
    public void onCreate() {
        Logger.log(TAG, "zzf6.1: onCreate()");
        super.onCreate();

        // The background handler must exist before the first location callback can call
        // postMyLocInBkg.
        startBusThread();

        myApp = (MyApp) getApplication();
        myApp.addObserver2(this);

        context = getApplication();

        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);

        iIdentityDoc = ServiceFactory.create(IdentityDoc.class);
        iIdentityDoc.initDatabases(this);

        synchronized (objLock) {
            if (client == null) {
                client = new LocationClient(getApplication());//声明LocationClient类
                client.setLocOption(getDefaultLocationClientOption());
            }
        }
        // The listener is registered before start() so that the first fix is delivered.
        registerListener(mListener); //注册监听函数

        start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        super.onDestroy();
        // Undoes onCreate: observers and listener are removed, location stops, then the background
        // looper gets EXIT.
        myApp.removeObserver(this);
        eventBus.unregister(this);
        unregisterListener(mListener); //注销掉监听
        stop(); //停止定位服务
        stopBusThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; binding via BIND_AUTO_CREATE
        // starts it again.
        return START_NOT_STICKY;
    }

    public void shutdownService() {
        stopSelf();
    }

    /**
     * 注册位置监听器
     * @param listener 位置变化监听函数
     * @return result [true's set success，false's set fails]
     */
    public boolean registerListener(BDLocationListener listener) {
        // Returns false only for a null listener.
        boolean isSuccess = false;
        if (listener != null) {
            client.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 注销监听函数
     * @param listener 停止邦定的监听函数
     */
    public void unregisterListener(BDLocationListener listener) { if (listener != null) { client.unRegisterLocationListener(listener);}}

    /**
     * 改变LocationClientOption配置
     * @param option 新的配置，为null时不做改变
     * @return 始终返回false
     */
    public boolean setLocationOption(LocationClientOption option) {
        // A running client is stopped but not restarted; callers must call start() to resume with
        // the new option. The method returns false in every case.
        if (option != null) {
            if(client.isStarted())
                client.stop();
            DIYoption = option;
            client.setLocOption(option);
        }
        return false;
    }

    /**
     * 获取当前配置
     * @return LocationClientOption 当前配置
     */
    public LocationClientOption getOption() { return DIYoption; }

    public LocationClientOption getDefaultLocationClientOption(){
        // Built once and reused, so later calls return the same object.
        if (mOption == null) {
            mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式，默认高精度 LocationMode.Hight_Accuracy：高精度；
            mOption.setCoorType("bd09ll");// 设置返回定位结果坐标系，默认gcj02 gcj02：国测局坐标；bd09ll：百度经纬度坐标；bd09：百度墨卡托坐标；海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
            mOption.setScanSpan(1000 * 60);// 设置发起定位请求的间隔，int类型，单位ms
            mOption.setIsNeedAddress(true);// 设置是否需要地址信息，默认不需要
            mOption.setIsNeedLocationDescribe(true);// 设置是否需要地址描述
            mOption.setNeedDeviceDirect(false);// 设置是否需要设备方向结果
            mOption.setLocationNotify(false);// 设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
            mOption.setIgnoreKillProcess(true);// 设置定位SDK内部是否一直执行定位过程，默认为true
            mOption.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果
            mOption.setIsNeedLocationPoiList(true);// 设置是否需要POI结果，可以在BDLocation中getPoiList获取
            mOption.SetIgnoreCacheException(false);// 不忽略缓存异常
        }
        return mOption;
    }

    //启动定位
    public void start(){
        synchronized (objLock) {
            // Safe to call repeatedly; an already started client is left alone.
            if (client !=null && !client.isStarted()) {
                client.start();
            }
        }
    }

    //停止定位
    public void stop(){
        synchronized (objLock) {
            if (client != null && client.isStarted()) {
                client.stop();
            }
        }
    }

    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes and server-error fixes are dropped with no status text and no error
            // notice.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {

                Boolean result = false;
                String statement = "";
                //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
                int errorCode = location.getLocType();

                // Only 61, 161 and 66 set result true; any other code leaves result false, and the
                // statement stays empty unless the code is listed.
                if (errorCode == 61) {
                    statement = "gps定位成功";
                    result = true;
                } else if (errorCode == 161) {
                    statement = "网络定位成功";
                    result = true;
                } else if (errorCode == 66) {
                    statement = "离线定位成功，离线定位结果也是有效的";
                    result = true;
                } else if (errorCode == 167) {
                    statement = "服务端网络定位失败";
                } else if (errorCode == 63) {
                    statement = "网络不同导致定位失败，请检查网络是否通畅";
                } else if (errorCode == 62) {
                    statement = "无法获取有效定位依据导致定位失败";
                }

                // Produces e.g. "time: [statement]39.9,116.4 (radius)" for the on-screen log.
                String text = "" + location.getTime() + ": [" + statement + "]" + location.getLatitude() + "," + location.getLongitude() + " (" + location.getRadius() + ")";

                TextHolder textHolder = new TextHolder(text);
                eventBus.post(textHolder);

                // 提交
                if (result && MyApp.allowPostLocation) {
                    LocationInfo l = new LocationInfo();
                    l.setLati(location.getLatitude());
                    l.setLongi(location.getLongitude());
                    // The background handler reads this shared field when it handles the message,
                    // so it may send a newer fix than the one that queued it.
                    MyApp.currentLocation = l;

                    // send a event
                    TextHolder locTextHolder = new TextHolder("成功提交位置信息");
                    eventBus.post(locTextHolder);

                    // 当定位成功后，发出post请求提交自己的位置
                    mBackgroundHandler.postMyLocInBkg();

                    // 每3次定位查询一次身边人
                    if (loctimes % 3 == 0) {
                        TextHolder locText2Holder = new TextHolder("查询身边人列表");
                        eventBus.post(locText2Holder);

                        // 当定位成功后，发出请求获取身边人
                        mBackgroundHandler.getNearManListInBkg();
                    }

                    // 删除旧的identity
                    iIdentityDoc.removeIdentity();

                    // Only fixes that were actually posted advance the counter.
                    loctimes++;
                } else if (!result) {
                    // Only failed fixes notify the app of an error.
                    myApp.sendLocationErr();
                }

            }
        }
    };

    /**
     * 提交位置
     */
    private void doPostMyLoc(LocationInfo location) {
        // Skipped without a user id, since the task hashes it into the URL.
        if (MyApp.profileData.getUser_id() != null) {
            PostMyLocation p = new PostMyLocation();
            p.afterExecute = this;
            p.execute(location);
        }
    }

    private void doGetNearManList(LocationInfo location) {
        if (MyApp.profileData.getUser_id() != null) {
            // The application context is passed so that GetNearMan's cast to MyApp succeeds.
            GetNearMan g = new GetNearMan(context);
            g.afterExecute = this;
            g.execute(location);
        }
    }

    // BackgroundHandler + BackgroundThread
    private void startBusThread() {
        // This thread lives until an EXIT message quits its looper.
        HandlerThread thread = new HandlerThread("BackgroundHandler");
        thread.start();
        mBackgroundHandler = new BackgroundHandler(thread.getLooper());
    }

    private void stopBusThread() {
        mBackgroundHandler.exit();
    }

    private BackgroundHandler mBackgroundHandler = null;

    private final class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }
        /**
         * Messages queued before EXIT are still handled; those sent after the looper quits are
         * not.
         */
        public void exit() {
            Logger.log(TAG, "mBackgroundHandler.exit()");
            Message exitMsg = mBackgroundHandler.obtainMessage(EXIT);
            mBackgroundHandler.sendMessage(exitMsg);

        }
        public void postMyLocInBkg() {
            Logger.log(TAG, "mBackgroundHandler.postMyLocBkg()");
            Message msg = mBackgroundHandler.obtainMessage(POST_MY_LOC);
            mBackgroundHandler.sendMessage(msg);
        }
        public void getNearManListInBkg() {
            Logger.log(TAG, "mBackgroundHandler.getNearManBkg()");
            Message msg = mBackgroundHandler.obtainMessage(GET_NEAR_MAN_LIST);
            mBackgroundHandler.sendMessage(msg);
        }
        @Override
        public void handleMessage(Message msg) {
            // Runs on the background thread; the task helpers only create and execute the
            // AsyncTasks.
            switch (msg.what) {
                case EXIT:
                    getLooper().quit();
                    break;
                case POST_MY_LOC:
                    if (MyApp.currentLocation != null) {
                        doPostMyLoc(MyApp.currentLocation);
                    }
                    break;
                case GET_NEAR_MAN_LIST:
                    if (MyApp.currentLocation != null) {
                        doGetNearManList(MyApp.currentLocation);
                    }
                    break;
                default:
                    break;
            }
        }
    }



    @Override
    public void update(Subscribable o, Object arg) {
        Logger.log(TAG, "update("+arg+")");

        // arg must be a String, or the cast throws; each check runs independently.
        if (((String) arg).equals("APPLICATION_QUIT_EVENT")) {
            Message quitMsg = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
            mHandler.sendMessage(quitMsg);
        }

        if (((String) arg).equals("GET_NEAR_MAN_ID_MSG")) {
            Message getNearManIdMsg = mHandler.obtainMessage(HANDLE_GET_NEAR_MAN_ID);
            mHandler.sendMessage(getNearManIdMsg);
        }

        if (((String) arg).equals("FINISHED_GET_NEAR_MAN_MSG")) {
            Message finishedGetNearManMsg = mHandler.obtainMessage(HANDLE_FINISHED_GET_NEAR_MAN);
            mHandler.sendMessage(finishedGetNearManMsg);
        }
    }

    /**
     * These share values with EXIT and POST_MY_LOC but go to mHandler, so they do not collide.
     */
    private static final int HANDLE_GET_NEAR_MAN_ID = 1;
    private static final int HANDLE_FINISHED_GET_NEAR_MAN = 2;

    /**
     * Created during service construction on the main thread, so it handles messages on the main
     * looper.
     */
    private Handler mHandler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_APPLICATION_QUIT_EVENT:
                    Logger.log(TAG, "mHandler.handleMessage(): APPLICATION_QUIT_EVENT");
                    mBackgroundHandler.exit(); // BackgroundHandler
                    shutdownService();
                    break;
                case HANDLE_GET_NEAR_MAN_ID:
                    // send a event
                    TextHolder locText3Holder = new TextHolder("查询身边人列表");
                    eventBus.post(locText3Holder);
                    // The flag is set before the lookup is queued, so getNearManSuccess sees it.
                    myApp.sendFetchNearbyManIds();
                    needgetnearmanids = true;
                    mBackgroundHandler.getNearManListInBkg();
                    break;
            }
        }
    };

    /**
     * 异步提交完成函数AfterPostMyLocAsyncTaskResponse接口
     */
    @Override
    public void postMyLocSuccess() {}

    @Override
    public void postMyLocFail() {}

    /**
     * 异步获取完毕，刷新列表
     */
    @Override
    public void getNearManSuccess() {
        // The coming-person list is refreshed on every success; ids are re-sent only after a
        // flagged request that left nearManMap non-empty.
        myApp.sendComingManList();
        if (needgetnearmanids) {
            needgetnearmanids = false;
            if (MyApp.nearManMap.size() > 0) {
                myApp.sendFetchNearbyManIds();
            }
        }
    }
    @Override
    public void getNearManFail() {}


}
