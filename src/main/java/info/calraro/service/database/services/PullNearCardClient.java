/*
 * Pulls cards and identity data of nearby users from the sync gateway into allDatabase, either for
 * one user or for a batch of users taken from MyApp.nearManMap. Both start methods store their
 * one-shot replication in the same pullfornearcard field and ask MyApp to monitor it. Their
 * listeners stop the pull early once enough changes have completed. Completion is reported through
 * sendDialogFinishedGetNearCard and sendFinishedNearbyCard, and stopself and ResetSyncEvent stop
 * the current replication from outside.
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
import java.util.Iterator;
import java.util.List;

public class PullNearCardClient {
    public static final String TAG = "PullNearCardClient";
    private static String curuseridmd5;
    private MyApp myApp = null;

    private Database iDatabase;
    private Database allDatabase;

    private Replication pullfornearcard;

    private Bus eventBus;

    public PullNearCardClient(Context parent) {

        Logger.log(TAG, "zzf6.1: PullSyncGatewayDaemon()");

        this.myApp = (MyApp) parent;
        this.iDatabase = CouchbaseManager.getInstance(parent).getiHello();
        this.allDatabase = CouchbaseManager.getInstance(parent).getAllHello();
        this.eventBus = OttoBus.getInstance().getOttoBus();
        this.eventBus.register(this); // register event bus receiver

        this.pullfornearcard = null;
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
     * A CouchbaseLiteException is printed, and then neither the monitor request nor the finished
     * notices are sent.
     */
    public void pullNearCardData(String curuserid) {
        try {
            startNearCardReplicationsAllDB(curuserid);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startNearCardReplicationsAllDB(final String curuserid) throws CouchbaseLiteException {
        // start pull replication
        Logger.log(TAG, "startNearCardReplicationsAllDB()");
        curuseridmd5 = curuserid;

        this.pullfornearcard = allDatabase.createPullReplication(createSyncURL(false));

        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()),
                        Md5Util.md5(MyApp.profileData.getPassword()));
        this.pullfornearcard.setAuthenticator(authenticator);
        this.pullfornearcard.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        // The given id goes unchanged after the identity- and cards- prefixes, so the caller must
        // pass it in the form the gateway channels use.
        channels.add("identity-" + curuserid);
        channels.add("cards-" + curuserid);
        this.pullfornearcard.setChannels(channels);

        // listen on state changes
        this.pullfornearcard.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // Reads the pullfornearcard field at each event rather than a captured local, so
                // it acts on whichever replication the field holds at that moment.
                boolean isTransferring = pullfornearcard.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                Boolean stopping = false;
                if(!isTransferring) {
                    stopping = true;
                } else {
                    // While the pull is still active, it is cut off after the first completed
                    // change. Once getCompletedChangesCount reaches 1 it stops even if more
                    // changes are pending, so only part of the two channels' data may arrive.
                    if(pullfornearcard.getCompletedChangesCount() >= 1) {
                        stopping = true;
                    }
                }

                if(stopping) {
                    MyApp.monitorPullNearCardFlag = false;
                    myApp.sendCancelMonitorPullNearCard();
                    // Detaching before stop() keeps the status change from stopping from sending
                    // the cancel and finished notices a second time.
                    pullfornearcard.removeChangeListener(this);
                    pullfornearcard.stop();

                    myApp.sendDialogFinishedGetNearCard();
                    myApp.sendFinishedNearbyCard();


                }
            }
        });

        this.pullfornearcard.start();

        myApp.sendMonitorPullNearCard();
    }


    @Subscribe
    public void onEvent(ResetSyncEvent none) {

        // reset existing syncs
        if(this.pullfornearcard != null) {
            // A reset sends only the dialog notice, not sendFinishedNearbyCard, and it leaves the
            // field set.
            pullfornearcard.stop();

            myApp.sendDialogFinishedGetNearCard();
        }
    }

    /**
     * Expects a replication to have been started. It stops that replication and sends only the
     * nearby-card finished notice, not the dialog one.
     */
    public void stopself(){
        this.pullfornearcard.stop();
        myApp.sendFinishedNearbyCard();
    }

    public void pullNearCardBatchData() {
        try {
            // An empty nearManMap starts nothing and sends no notices.
            if(MyApp.nearManMap.size() > 0) {
                List<String> userids = new ArrayList<String>();
                int i = 0;
                Iterator userIt = MyApp.nearManMap.keySet().iterator();
                while (userIt.hasNext()) {
                    userids.add((String) userIt.next());
                    // The count is checked after each add, so at most six keys are taken, in
                    // whatever order the key iterator gives. With ten keys the loop ends after the
                    // sixth, and with three keys it takes all three.
                    i++;
                    if(i > 5) // limit batch replication to 6 users
                        break;
                }

                startNearCardBatchRepAllDB(userids);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startNearCardBatchRepAllDB(final List<String> userids) throws CouchbaseLiteException {
        // start pull replication
        Logger.log(TAG, "startNearCardBatchRepAllDB()");

        this.pullfornearcard = allDatabase.createPullReplication(createSyncURL(false));

        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()),
                        Md5Util.md5(MyApp.profileData.getPassword()));
        this.pullfornearcard.setAuthenticator(authenticator);
        this.pullfornearcard.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        for (String uid: userids) {
            // A batch asks only for cards- channels, one per id, and no identity- channels.
            channels.add("cards-" + uid);
        }
        this.pullfornearcard.setChannels(channels);

        // listen on state changes
        this.pullfornearcard.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                boolean isTransferring = pullfornearcard.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                Boolean stopping = false;
                if(!isTransferring) {
                    stopping = true;
                } else {
                    // The batch pull is cut off at 9 completed changes instead of 1. For example,
                    // if the chosen channels hold 12 changes, the pull stops once 9 of them are
                    // done.
                    if(pullfornearcard.getCompletedChangesCount() >= 9) {
                        stopping = true;
                    }
                }

                if(stopping) {
                    MyApp.monitorPullNearCardFlag = false;
                    myApp.sendCancelMonitorPullNearCard();
                    pullfornearcard.removeChangeListener(this);
                    pullfornearcard.stop();

                    myApp.sendDialogFinishedGetNearCard();
                    myApp.sendFinishedNearbyCard();
                }
            }
        });

        this.pullfornearcard.start();

        myApp.sendMonitorPullNearCard();
    }

}
