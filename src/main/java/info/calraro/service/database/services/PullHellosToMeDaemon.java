/*
 * Keeps a continuous pull replication from the sync gateway into the global database, limited to
 * one channel built from the MD5 of the current user's id, and starts it during construction. A
 * change listener watches the replication status. While the replication is active, it notes
 * whether more changes have completed than at the last notification. When the replication next
 * leaves the active state, it calls myApp.sendCheckMakeFriend once and records the completed
 * count. sendmsg and sentChangesCount carry this state between listener calls.
 */
package info.calraro.service.database.services;

import android.content.Context;

import com.bellebex.main.Logger;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.squareup.otto.Bus;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PullHellosToMeDaemon {

    public static final String TAG="PullHellosToMeDaemon";
    private Bus eventBus;
    private MyApp myApp = null;

    public PullHellosToMeDaemon(Context context){
        Logger.log(TAG, "zzf6.1: PullMySelfClient()");
        // The context must be a MyApp, or the cast fails; MyApp.profileData must already hold the
        // user, because the replication is started right below.
        myApp = (MyApp) context;
        iDatabase = CouchbaseManager.getInstance(context).getiHello();
        allDatabase = CouchbaseManager.getInstance(context).getAllHello();
        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);
        pullforhellos = null;
        pullHellostoMe();
    }

    private Database iDatabase;
    private Database allDatabase;
    private Replication pullforhellos;

    /**
     * MyApp.strictModeEnabled picks one of two base hosts, and port 4984 plus the database path
     * are appended; isInstant does not affect the result.
     */
    private URL createSyncURL(boolean isInstant) {
        URL url = null;
        String baseURLString = null;
        if (MyApp.strictModeEnabled) {
            baseURLString = "http://api.sync.example";
        } else {
            baseURLString = "http://dev.sync.example";
        }
        try {
            url = new URL(baseURLString + ":4984/helloworld");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "createSyncURL() " + url.toString());
        return url;
    }

    public void pullHellostoMe(){
        try {
            startHellosToReplicationsAllDB(MyApp.profileData.getUser_id());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private Boolean sendmsg=false;
    private int sentChangesCount=0;

    private void startHellosToReplicationsAllDB(String user_id) throws CouchbaseLiteException {
        Logger.log(TAG, "startHellosToReplicationsAllDB()");
        pullforhellos = allDatabase.createPullReplication(createSyncURL(false));
        // The gateway receives the MD5 of the user id and the MD5 of the password, not the raw
        // values.
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()), Md5Util.md5(MyApp.profileData.getPassword()));
        pullforhellos.setAuthenticator(authenticator);
        pullforhellos.setContinuous(true);
        List<String> channels = new ArrayList<>();
        // The user id passed in is hashed the same way, so for id u the single channel is
        // "hellosto-" followed by the MD5 of u.
        channels.add("hellosto-"+Md5Util.md5(user_id));
        pullforhellos.setChannels(channels);
        pullforhellos.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // Worked trace: with sentChangesCount at 0, an active event with 3 completed
                // changes sets sendmsg; the next inactive event clears it, stores 3 and notifies
                // once. A later active event that still shows 3 completed changes leaves sendmsg
                // false, so no second notification follows.
                Boolean isActive = pullforhellos.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if (!isActive){
                    if(sendmsg){
                        sendmsg=false;
                        sentChangesCount=pullforhellos.getCompletedChangesCount();
                        myApp.sendCheckMakeFriend();
                    }
                }else {
                    if(pullforhellos.getCompletedChangesCount()>sentChangesCount){
                        sendmsg=true;
                    }else {
                        sendmsg=false;
                    }
                }
            }
        });
        pullforhellos.start();
    }

}
