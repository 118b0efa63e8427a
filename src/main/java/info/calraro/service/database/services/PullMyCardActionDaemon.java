/*
 * Starts a continuous pull replication into the global database during construction, with one
 * "actions-" channel per card id that CardDocumentStore.getCardIdsByUserId returns for the current
 * user when called with 6. The change listener sets two flags across events: thisturnstop when the
 * replication leaves the active state, and actionnumneedupdate when an active event reports a
 * nonzero changes count. Once both are set, it raises MyApp.needBatchActionUpdate, calls
 * myApp.sendUpdateActionNumForI and clears both flags. restartPullMyCardActionData swaps the
 * channel list, and only once a replication exists.
 */
package info.calraro.service.database.services;

import android.content.Context;

import com.bellebex.main.Logger;
import com.bellebex.main.action.CardDocumentStore;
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

public class PullMyCardActionDaemon {

    public static final String TAG="PullMyCardActionDaemon";

    private Bus eventBus;
    private MyApp myApp = null;
    /**
     * The flags are kept between listener calls and may be set in either order. For example, an
     * inactive event followed by an active event with changes triggers the update on that second
     * event.
     */
    private Boolean thisturnstop = false;
    private Boolean actionnumneedupdate = false;

    public PullMyCardActionDaemon(Context context){
        Logger.log(TAG, "zzf6.1: PullSyncGatewayDaemon()");
        // The context must be a MyApp, and MyApp.profileData must already hold the user, because
        // the card ids and credentials are read right away.
        myApp = (MyApp) context;
        iDatabase = CouchbaseManager.getInstance(context).getiHello();
        allDatabase = CouchbaseManager.getInstance(context).getAllHello();
        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);
        List<String> listmycard = CardDocumentStore.getCardIdsByUserId(allDatabase, MyApp.profileData.getUser_id(), 6);
        startPullMyCardActionData(listmycard);
    }

    private Database iDatabase;
    private Database allDatabase;
    private Replication pullmycardaction;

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

    public void startPullMyCardActionData(List<String> listmycard){
        try {
            // With no card ids no replication is created, so pullmycardaction stays null and a
            // later restart does nothing.
            if(listmycard.size()>0) {
                startMyCardActionReplicationsAllDB(listmycard);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startMyCardActionReplicationsAllDB(List<String> listallcard) throws CouchbaseLiteException {
        Logger.log(TAG, "startNearCardActionReplicationsAllDB()");
        pullmycardaction = allDatabase.createPullReplication(createSyncURL(false));
        // The credentials are the MD5 of the user id and of the password, the same form the other
        // pull daemon uses.
        Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(Md5Util.md5(MyApp.profileData.getUser_id()), Md5Util.md5(MyApp.profileData.getPassword()));
        pullmycardaction.setAuthenticator(authenticator);
        pullmycardaction.setContinuous(true);
        List<String> channels = new ArrayList<>();
        for (String eachallcard : listallcard){
            // A card id c becomes the channel "actions-c", one channel per card.
            channels.add("actions-"+eachallcard);
        }
        pullmycardaction.setChannels(channels);
        pullmycardaction.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Boolean isActive = pullmycardaction.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if (!isActive){
                    thisturnstop = true;
                }else {
                    // The total changes count is tested rather than a difference from an earlier
                    // value, so once any change exists, every active event sets the flag again.
                    if(pullmycardaction.getChangesCount()>0){
                        actionnumneedupdate = true;
                    }
                }
                // once a pulling turn has stopped after changes came in, request an action number update
                if (thisturnstop&&actionnumneedupdate){
                    // HostUpdateDBDaemon.doUpdateActionNumber reads this flag to start
                    // UpdateActionNumberForBatch and then resets it.
                    MyApp.needBatchActionUpdate =true;
                    myApp.sendUpdateActionNumForI();
                    thisturnstop = false;
                    actionnumneedupdate = false;
                }
            }
        });
        pullmycardaction.start();
    }

    public void restartPullMyCardActionData(List<String> list){
        try {
            restartMyCardActionReplicationsAllDB(list);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the first start, the given strings are used as channel names exactly as passed, with
     * no "actions-" prefix added, so callers supply full channel names.
     */
    private void restartMyCardActionReplicationsAllDB(List<String> list) throws CouchbaseLiteException {
        Logger.log(TAG, "restartMyCardActionReplicationsAllDB()");
        if (pullmycardaction!=null){
            List<String> channels = new ArrayList<>();
            channels.addAll(list);
            // The same replication object is stopped, given the new channels and started again, so
            // its authenticator and change listener carry over.
            pullmycardaction.stop();
            pullmycardaction.setChannels(channels);
            pullmycardaction.start();
        }
    }
}
