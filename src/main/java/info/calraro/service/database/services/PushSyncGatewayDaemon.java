/*
 * Keeps a continuous push replication running from the local database to the Sync Gateway. The
 * constructor registers on the Otto bus and starts the push. If a network is connected, it also
 * posts a StartPushSyncEvent, which this instance's onEvent receives. StartPushSyncEvent and
 * StopPushSyncEvent posted anywhere start and stop the push. The push field is the only state:
 * null means stopped, and startReplications does nothing while it is set.
 */
package info.calraro.service.database.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellebex.main.dataobject.ProfileData;
import com.couchbase.lite.Database;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.calraro.MyApp;
import info.calraro.support.misc.StartPushSyncEvent;
import info.calraro.support.misc.StopPushSyncEvent;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

import java.net.MalformedURLException;
import java.net.URL;

import static com.bellebex.main.Logger.log;

/**
 * 上传动态的业务类
 * */
public class PushSyncGatewayDaemon {

    // 日志标签
    public static final String TAG = "PushSyncGatewayDaemon";
    // 本机数据库
    private Database iDatabase;
    // 事件总线
    private Bus eventBus;
    // 推送复制
    private Replication push;
    private MyApp myApp = null;

    public PushSyncGatewayDaemon(Context context) {

        log(TAG, "dev6.1: PushSyncGatewayDaemon()");
        // The context must be the MyApp application object.
        myApp = (MyApp)context;
        iDatabase = CouchbaseManager.getInstance(context).getiHello();
        eventBus = OttoBus.getInstance().getOttoBus();
        // Registration comes before the post below, so this instance receives its own
        // StartPushSyncEvent.
        eventBus.register(this);
        push = null;
        // The push starts whether or not a network is connected. The StartPushSyncEvent posted
        // below then finds push already set, so its startReplications call does nothing.
        startReplications(MyApp.profileData);

        // 检查网络
        if (isOnline()) {
            eventBus.post(new StartPushSyncEvent());
        }
    }

    // 构建同步网关URL
    private URL createSyncURL(boolean isEncrypt) {
        String sUrl;
        // The host choice and the port 4984 helloworld path are the same as in PullNearManClient.
        if (MyApp.strictModeEnabled) {
            sUrl = "http://api.service.example";
        }else{
            sUrl = "http://dev.service.example";
        }
        URL url = null;
        // TODO: 安全方案不加密哎
        try {
            url = new URL(sUrl + ":4984/helloworld");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        log(TAG, "createSyncURL() " + url.toString());
        return url;
    }

    private void startReplications(final ProfileData profileData) {
        log(TAG, "startReplications()");
        // This guard stops repeated start events from creating a second replication.
        if (push == null) {
            push = iDatabase.createPushReplication(createSyncURL(false));
            // Uses the same Md5Util.md5 id and password pair that UserRegSyncGateway registers.
            Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(Md5Util.md5(profileData.getUser_id()), Md5Util.md5(profileData.getPassword()));
            push.setAuthenticator(authenticator);
            // The push keeps sending new local changes until stopReplications runs.
            push.setContinuous(true);
            push.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                }
            });
            push.start();
        }
    }

    private void stopReplications() {
        log(TAG, "stopReplications()");
        if (push != null) {
            push.stop();
            // Resetting to null lets the next StartPushSyncEvent build a new replication.
            push = null;
        }
    }

    @Subscribe
    public void onEvent(StartPushSyncEvent event) {
        startReplications(MyApp.profileData);
    }

    @Subscribe
    public void onEvent(StopPushSyncEvent event) {
        stopReplications();
    }

    // 是否已联网
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no network is active.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
