/*
 * Pulls the signed-in user's own data from the sync gateway into two local Couchbase Lite
 * databases as a chain of one-shot pull replications driven by Otto bus events. A
 * PullMyselfFstData event starts the profile and identity pull into iDatabase. When that pull
 * stops being active, its listener posts events that start the identity pull into allDatabase and
 * the cards pull into iDatabase, and the allDatabase identity pull in turn starts the allDatabase
 * cards pull. Each replication is kept in its own field so that the monitor-end handlers and
 * ResetSyncEvent can stop it later. Credentials and channel names all come from the static
 * MyApp.profileData, which must be set before the first event arrives.
 */
package info.calraro.service.database.services;

import android.content.Context;

import com.bellebex.main.Logger;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.util.CacheUtils;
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
import info.calraro.service.database.events.MonPullMyselfIdForAllLTEndEvent;
import info.calraro.service.database.events.MonPullMyselfIdForILTEndEvent;
import info.calraro.service.database.events.PullCardsForallDB;
import info.calraro.service.database.events.PullCardsForiDB;
import info.calraro.service.database.events.PullFstDataiDBFinished;
import info.calraro.service.database.events.PullFstIDallDBFinished;
import info.calraro.service.database.events.PullIDForallDB;
import info.calraro.service.database.events.PullMyselfFstData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PullMySelfClient {
    public static final String TAG = "PullMySelfClient";
    private MyApp myApp = null;

    /**
     * Both databases are fetched once here from CouchbaseManager. iDatabase receives the profile
     * pull and the i-cards pull, and allDatabase receives the identity and cards pulls that
     * follow.
     */
    private Database iDatabase;
    private Database allDatabase;

    /**
     * Each replication field holds the replication last created by its start method, or null
     * before that and after it has been stopped and cleared. ResetSyncEvent relies on this to know
     * which ones still need stopping.
     */
    private Replication pullidfori;

    private Replication pullidforall;

    private Replication pullcardsfori;
    private Replication pullcardsforall;

    private Bus eventBus;

    public PullMySelfClient(Context parent) {

        Logger.log(TAG, "zzf6.1: PullMySelfClient()");

        this.myApp = (MyApp) parent;
        this.iDatabase = CouchbaseManager.getInstance(parent).getiHello();
        this.allDatabase = CouchbaseManager.getInstance(parent).getAllHello();
        this.eventBus = OttoBus.getInstance().getOttoBus();
        // The whole chain runs through this instance's @Subscribe handlers, so nothing starts
        // until this registration is done. Nothing in this class unregisters it.
        this.eventBus.register(this); // register event bus receiver

        this.pullidfori = null;
        this.pullidforall = null;
        this.pullcardsfori = null;
        this.pullcardsforall = null;
    }
    
    /**
     * Builds the gateway URL anew on each call. The host depends on MyApp.strictModeEnabled at
     * call time, so changing that flag only affects replications created afterwards.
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

    @Subscribe
    public void onEvent(PullMyselfFstData start) {
        // Starts the chain. A CouchbaseLiteException from creating the replication is only
        // printed, so in that case none of the follow-up events are posted.
        try {
            startOwnerIdRep(MyApp.profileData);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startOwnerIdRep(final ProfileData profileData) throws CouchbaseLiteException {

        Logger.log(TAG, "startOwnerIdRep()");

        // start pull replication
        pullidfori = iDatabase.createPullReplication(createSyncURL(false));
        // The listener refers to this final local rather than the field, so it keeps acting on
        // this replication even after the monitor-end or reset handlers null pullidfori.
        final Replication replication = pullidfori;
        // The gateway account name and password are Md5Util.md5 of the stored user id and
        // password, not the raw values. Every replication in these clients authenticates this way.
        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(profileData.getUser_id()),
                        Md5Util.md5(profileData.getPassword()));
        pullidfori.setAuthenticator(authenticator);
        // This is a one-shot pull rather than a continuous one, so it leaves the active state on
        // its own. The listener's status check depends on that.
        pullidfori.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        // Channel names join a fixed prefix to Md5Util.md5 of the user id. This first pull asks
        // for both the profile and identitys channels.
        channels.add("profile-" + Md5Util.md5(MyApp.profileData.getUser_id()));
        channels.add("identitys-" + Md5Util.md5(MyApp.profileData.getUser_id()));

        pullidfori.setChannels(channels);

        pullidfori.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                // Any status other than REPLICATION_ACTIVE, such as stopped, idle or offline, is
                // taken as the end of this pull, whether it finished or failed.
                boolean isTransferring = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if(!isTransferring) {
                    // Clears the monitor flag and cancels the monitor requested after start(). The
                    // listener then detaches itself before stop(), so the status change caused by
                    // stopping does not post the follow-up events a second time.
                    MyApp.monitorPullIdForIFlag = false;
                    myApp.sendCancelMonitorPullIdForI();
                    replication.removeChangeListener(this);
                    replication.stop();

                    // call other daemon starting events
                    eventBus.post(new PullFstDataiDBFinished());
                    
                    eventBus.post(new PullIDForallDB()); // to perform identity pull
                    eventBus.post(new PullCardsForiDB()); // to perform i-cards pull
                }
            }
        });

        pullidfori.start();

        // The monitor is requested only after start(). The listener's sendCancelMonitorPullIdForI
        // call is its counterpart.
        myApp.sendMonitorPullIdForI();
    }

    @Subscribe
    public void onEvent(MonPullMyselfIdForILTEndEvent onEnd) {
        // Expects a pull started by startOwnerIdRep, since pullidfori is null before that.
        pullidfori.stop();
        pullidfori = null;
    }

    @Subscribe
    public void onEvent(PullIDForallDB start) {
        try {
            startOwnerIdRepForallDB(MyApp.profileData);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls only the identitys channel into allDatabase. Its end is what releases the loading and
     * main screens through onSyncGatewayPulled.
     */
    private void startOwnerIdRepForallDB(final ProfileData profileData) throws CouchbaseLiteException {

        Logger.log(TAG, "startOwnerIdRepForallDB()");

        // start pull replication
        pullidforall = allDatabase.createPullReplication(createSyncURL(false));
        final Replication replication = pullidforall;
        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(profileData.getUser_id()),
                        Md5Util.md5(profileData.getPassword()));
        pullidforall.setAuthenticator(authenticator);
        pullidforall.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        channels.add("identitys-" + Md5Util.md5(MyApp.profileData.getUser_id()));
        pullidforall.setChannels(channels);

        // listen on state changes
        pullidforall.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                boolean isTransferring = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if(!isTransferring) {
                    // call other daemon starting events
                    MyApp.monitorPullIdForAllFlag = false;
                    myApp.sendCancelMonitorPullIdForAll();
                    replication.removeChangeListener(this);
                    replication.stop();
                    eventBus.post(new PullFstIDallDBFinished()); // use to notify caller of the completion
                    myApp.onSyncGatewayPulled(); // the loading screen and the main screen wait for this

                    eventBus.post(new PullCardsForallDB()); // to get cards data into alldb
                }
                // send message for downloading state
                else {
                    // While the pull is active, each change event records a card state: 1 while
                    // getChangesCount is 0 and 2 once it is above zero. For example, the first
                    // event may save 1, and a later one saves 2 after 3 changes are found.
                    long changesCount = replication.getChangesCount();
                    if(changesCount == 0) {
                        CacheUtils.saveUserCardState(myApp.getApplicationContext(), 1);
                    } else {
                        CacheUtils.saveUserCardState(myApp.getApplicationContext(), 2);
                    }
                }
            }
        });

        pullidforall.start();

        myApp.sendMonitorPullIdForAll();
    }

    @Subscribe
    public void onEvent(MonPullMyselfIdForAllLTEndEvent onEnd) {
        // Expects a pull started by startOwnerIdRepForallDB. It stops that pull and clears the
        // field.
        pullidforall.stop();
        pullidforall = null;
    }

    @Subscribe
    public void onEvent(PullCardsForiDB start) {
        try {
            startOwnerFstFourCardsRepiDB(MyApp.profileData);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startOwnerFstFourCardsRepiDB(final ProfileData profileData) throws CouchbaseLiteException {

        Logger.log(TAG, "startOwnerFstFourCardsRepiDB()");

        // start pull replication
        pullcardsfori = iDatabase.createPullReplication(createSyncURL(false));
        final Replication replication = pullcardsfori;
        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(profileData.getUser_id()),
                        Md5Util.md5(profileData.getPassword()));
        pullcardsfori.setAuthenticator(authenticator);
        pullcardsfori.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        channels.add("cards-" + Md5Util.md5(MyApp.profileData.getUser_id()));
        pullcardsfori.setChannels(channels);

        // listen on state changes
        pullcardsfori.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                boolean isTransferring = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if(!isTransferring) {
                    // Only detaches and stops. No flag, monitor or event follows, so nothing in
                    // this class waits on the i-cards pull.
                    replication.removeChangeListener(this);
                    replication.stop();
                }
            }
        });

        pullcardsfori.start();
    }


    @Subscribe
    public void onEvent(PullCardsForallDB start) {
        try {
            startOwnerFstFourCardsRepallDB(MyApp.profileData);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    private void startOwnerFstFourCardsRepallDB(final ProfileData profileData) throws CouchbaseLiteException {

        Logger.log(TAG, "startOwnerFstFourCardsRepallDB()");

        // start pull replication
        pullcardsforall = allDatabase.createPullReplication(createSyncURL(false));
        final Replication replication = pullcardsforall;
        Authenticator authenticator = AuthenticatorFactory
                .createBasicAuthenticator(Md5Util.md5(profileData.getUser_id()),
                        Md5Util.md5(profileData.getPassword()));
        pullcardsforall.setAuthenticator(authenticator);
        pullcardsforall.setContinuous(false);

        List<String> channels = new ArrayList<String>();
        channels.add("cards-" + Md5Util.md5(MyApp.profileData.getUser_id()));
        pullcardsforall.setChannels(channels);

        // listen on state changes
        pullcardsforall.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                boolean isTransferring = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if(!isTransferring) {
                    // Stops without detaching the listener or posting anything. The allDatabase
                    // cards pull is the last link in the chain.
                    replication.stop();
                }
            }
        });

        pullcardsforall.start();
    }

    @Subscribe
    public void onEvent(ResetSyncEvent none) {
        // The finished event goes out before any replication is stopped, and only when at least
        // one field is set. A reset with nothing running posts nothing.
        if(pullidfori != null || pullidforall != null || pullcardsfori != null || pullcardsforall != null)
            eventBus.post(new PullFstIDallDBFinished());

        // reset existing syncs
        if(pullidfori != null) {
            pullidfori.stop();
            pullidfori = null;
        }

        if(pullidforall != null) {
            pullidforall.stop();
            pullidforall = null;
        }

        if(pullcardsfori != null) {
            pullcardsfori.stop();
            pullcardsfori = null;
        }

        if(pullcardsforall != null){
            pullcardsforall.stop();
            pullcardsforall = null;
        }
    }
}
