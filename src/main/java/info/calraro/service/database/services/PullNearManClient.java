/*
 * Pulls documents for nearby users from the Sync Gateway into the shared database in a single
 * non-continuous run. pullNearManData takes up to 119 keys from MyApp.nearManMap and turns each
 * key into an "identitys-<key>" channel. The replication's change listener waits until the
 * replication is no longer active. It then copies those keys into MyApp.pulledNearManMap and tells
 * MyApp that the pull is over. The constructor registers the instance on the Otto bus so a
 * StopPullNearManEvent can stop a running pull. pullfornearman stays null until the first
 * pullNearManData call.
 */
package info.calraro.service.database.services;

import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.support.misc.StopPullNearManEvent;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.bellebex.main.Logger.log;

/**
 * PullNearManClient是拉取附近人的同步网关哦
 * */
public class PullNearManClient {

    // 日志标签
    public static final String TAG = "PullNearManClient";
    // 全体数据库
    private Database allDatabase;
    // 事件总线
    private Bus eventBus;
    // 拉取附近人的同步复制
    private Replication pullfornearman;
    private MyApp myApp = null;

    public PullNearManClient(Context context) {
        log(TAG, "dev6.1: PullSyncGatewayDaemon()");
        // The context is cast to MyApp, so it must be the application object or a
        // ClassCastException is thrown.
        myApp = (MyApp)context;
        // 连接数据库单例
        allDatabase = CouchbaseManager.getInstance(context).getAllHello();
        OttoBus mb = OttoBus.getInstance();
        // 事件总线单例
        eventBus = mb.getOttoBus();
        // 注册到事件总线
        eventBus.register(this);
        pullfornearman = null;
    }

    // 构建同步网关URL
    private URL createSyncURL(boolean isEncrypt) {
        String sUrl;
        // MyApp.strictModeEnabled chooses between the two hosts. Port 4984 and the helloworld path
        // are then appended to whichever host is picked.
        if (MyApp.strictModeEnabled) {
            sUrl = "http://api.service.example";
        } else {
            sUrl = "http://dev.service.example";
        }
        URL url = null;
        try {
            url = new URL(sUrl + ":4984/helloworld");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        log(TAG, "createSyncURL() " + url.toString());
        return url;
    }

    public void pullNearManData() {
        List<String> useridmd5list = new ArrayList<>();
        // With an empty map the list stays empty, and startNearManReplicationsAllDB is still
        // called with no channels.
        if (MyApp.nearManMap.size() > 0) {
            Iterator<String> itZ = MyApp.nearManMap.keySet().iterator();
            int i = 0;
            while (itZ.hasNext()) {
                String key = itZ.next();
                useridmd5list.add(key);
                i = i + 1;
                // The count is checked after each add, so at most 119 keys are taken. With 200
                // keys, i reaches 119 after the 119th add and the other 81 are left out. Which
                // keys are left out follows the map's iteration order.
                if (i >= 119) {
                    break;
                }
            }
        }
        startNearManReplicationsAllDB(useridmd5list);
    }

    // 从云端拉取附近人的动态
    private void startNearManReplicationsAllDB(List<String> useridmd5list) {
        log(TAG, "startNearManReplicationsAllDB()");
        // Every call builds a fresh replication and overwrites the field, so stopself and onEvent
        // only reach the latest one.
        pullfornearman = allDatabase.createPullReplication(createSyncURL(false));
        // Credentials are the Md5Util.md5 forms of the profile user id and password, the same pair
        // that UserRegSyncGateway registers.
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()), Md5Util.md5(MyApp.profileData.getPassword()));
        pullfornearman.setAuthenticator(authenticator);
        // The replication ends after one pass, which is what lets the listener treat "not active"
        // as finished.
        pullfornearman.setContinuous(false);
        List<String> chunels = new ArrayList<>();
        Iterator itd = useridmd5list.iterator();
        while (itd.hasNext()) {
            String key = (String)itd.next();
            // For example, key "abc" becomes channel "identitys-abc".
            chunels.add("identitys-" + key);
        }
        pullfornearman.setChannels(chunels);
        // 下载动态的监听
        pullfornearman.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // 复制不再活动时即为拉取结束
                boolean isTransferring = pullfornearman.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                // Any status other than REPLICATION_ACTIVE ends the pull, so these steps also run
                // when the replication goes offline or is stopped.
                if (!isTransferring) {
                    MyApp.monitorPullNearManFlag = false;
                    myApp.sendCancelMonitorPullNearMan();
                    // The listener is removed before stop(), so the change that stop() causes does
                    // not run these steps a second time.
                    pullfornearman.removeChangeListener(this);
                    pullfornearman.stop();
                    synchronized(this) {
                        Iterator itd = useridmd5list.iterator();
                        while (itd.hasNext()) {
                            String key = (String)itd.next();
                            // Each key is stored with whatever value nearManMap holds for it at
                            // this moment.
                            MyApp.pulledNearManMap.put(key, MyApp.nearManMap.get(key));
                        }
                    }
                    // 去掉等待视图
                    myApp.sendDialogFinishedGetNearMan();
                    myApp.sendFinishedGetNearMan();
                }
            }
        });
        // 走起
        pullfornearman.start();
        // The listener later sends sendCancelMonitorPullNearMan to balance this call.
        myApp.sendMonitorPullNearMan();
    }

    // 停止拉取
    public void stopself() {
        // Requires an earlier pullNearManData call. Keys are not copied into pulledNearManMap on
        // this path.
        pullfornearman.stop();
        myApp.sendDialogFinishedGetNearMan();
        myApp.sendFinishedGetNearMan();
    }

    @Subscribe
    public void onEvent(StopPullNearManEvent event) {
        // The null check covers a stop that arrives before any pull has started. Only the dialog
        // notice is sent here. A listener that is still attached sees the stop and runs its own
        // finish steps.
        if(pullfornearman != null) {
            pullfornearman.stop();
            myApp.sendDialogFinishedGetNearMan();
        }
    }

}
