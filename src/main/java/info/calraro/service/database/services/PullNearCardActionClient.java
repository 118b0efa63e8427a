/*
 * Runs one-shot pulls of action documents for given user ids from the sync gateway into
 * allDatabase. pullNearCardActionData starts a pull, and MyApp is notified through
 * sendMonitorPullAction at the start and sendFinishedGetCardAction at the end. stopself or a
 * ResetSyncEvent can cut a pull short. Only one replication is tracked, in pullfornearcardaction,
 * so starting another replaces the reference to the previous one.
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
import com.squareup.otto.Subscribe;

import info.calraro.MyApp;
import info.calraro.support.misc.ResetSyncEvent;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PullNearCardActionClient {
    public static final String TAG = "PullNearCardActionClient";
    private MyApp myApp = null;

    private Database iDatabase;
    private Database allDatabase;

    private Replication pullfornearcardaction;

    private Bus eventBus;

    public PullNearCardActionClient(Context parent) {

        Logger.log(TAG, "zzf6.1: PullSyncGatewayDaemon()");

        this.myApp = (MyApp) parent;
        this.iDatabase = CouchbaseManager.getInstance(parent).getiHello();
        this.allDatabase = CouchbaseManager.getInstance(parent).getAllHello();
        this.eventBus = OttoBus.getInstance().getOttoBus();
        this.eventBus.register(this); // register event bus receiver

    }
    
    /**
     * Builds the gateway URL in the same way as the other pull clients, picking the host from
     * MyApp.strictModeEnabled at call time.
     */
    private URL createSyncURL(boolean pushDoc) {
        URL url = null;
        String app_server_ip = MyApp.strictModeEnabled.booleanValue() ? "http://api.sync.example" : "http://dev.sync.example";
        String SYNC_URL =  app_server_ip + ":4984/helloworld";

        try {
            url = new URL(SYNC_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Logger.log(TAG, "createSyncURL() " + url.toString());

        return url;
    }


    /**
     * Wraps the single id in a list so the start method builds one actions- channel from it. A
     * CouchbaseLiteException is printed, and then nothing is started or reported.
     */
    public void pullNearCardActionData(String userid) {
        List<String> userids = new ArrayList<String>();
        try {

            userids.add(userid);
            if(userids.size() > 0)
                startNearCardActionReplicationsAllDB(userids);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startNearCardActionReplicationsAllDB(final List<String> userids) throws CouchbaseLiteException {

        // start pull replication
        Logger.log(TAG, "startNearCardActionReplicationsAllDB()");

        pullfornearcardaction = allDatabase.createPullReplication(createSyncURL(false));
        final Replication replication = pullfornearcardaction;

        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()),
                        Md5Util.md5(MyApp.profileData.getPassword()));
        pullfornearcardaction.setAuthenticator(authenticator);
        pullfornearcardaction.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        // Ids are used exactly as given after the actions- prefix, so "abc" gives "actions-abc".
        // They are not passed through Md5Util.md5 here.
        for (String uid: userids) {
            channels.add("actions-" + uid);
        }
        pullfornearcardaction.setChannels(channels);

        // listen on state changes
        pullfornearcardaction.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // Any status other than active ends the pull. The monitor is cancelled and the
                // listener removed before stop(), so the finished notice is sent once.
                boolean isTransferring = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if(!isTransferring) {
                    MyApp.monitorPullActionFlag = false;
                    myApp.sendCancelMonitorPullAction();
                    replication.removeChangeListener(this);
                    replication.stop();
                    myApp.sendFinishedGetCardAction();
                }
            }
        });

        pullfornearcardaction.start();

        myApp.sendMonitorPullAction();
    }

    /**
     * Expects a replication started by pullNearCardActionData. It stops that replication, drops
     * the reference and reports completion, whether or not any data arrived.
     */
    public void stopself(){
        pullfornearcardaction.stop();
        pullfornearcardaction = null;
        myApp.sendFinishedGetCardAction();
    }

    @Subscribe
    public void onEvent(ResetSyncEvent none) {
        // Checks for null first, so a reset with no pull running does nothing and sends no
        // finished notice.
        if(pullfornearcardaction != null) {
            pullfornearcardaction.stop();
            pullfornearcardaction = null;

            myApp.sendFinishedGetCardAction();
        }
    }
}
