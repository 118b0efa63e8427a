/*
 * Does upkeep on the local and global databases obtained from CouchbaseManager and stays
 * registered on the Otto bus until stopSelf unregisters it. handleComingPerson drains
 * MyApp.comingPersonMap into the near and met maps, and into the known map when the global
 * database has an identity for the key. The remaining methods start AsyncTasks: UpdateLuckyMan on
 * the local database, action-number updates on both databases when MyApp's pending list or batch
 * flag asks for them, and CleanOldData on the global database.
 */
package info.calraro.service.database.services;

import android.content.Context;

import com.bellebex.main.Logger;
import com.bellebex.main.action.IdentityStore;
import com.couchbase.lite.Database;
import com.squareup.otto.Bus;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.service.lbs.NearPerson;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Set;

public class HostUpdateDBDaemon {

    public static final String TAG="HostUpdateDBDaemon";
    private Bus eventBus;
    private MyApp myApp = null;
    public HostUpdateDBDaemon(Context context){
        Logger.log(TAG, "zzf6.1: HostFromDBDaemon()");
        // The context must be a MyApp instance, or this cast throws ClassCastException.
        myApp = (MyApp) context;
        iDatabase = CouchbaseManager.getInstance(myApp).getiHello();
        allDatabase = CouchbaseManager.getInstance(myApp).getAllHello();
        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);
    }

    /**
     * The method is synchronized on this daemon, so two calls on the same instance cannot
     * interleave their reads and clears of the maps.
     */
    public synchronized void handleComingPerson() {
        Set<String> key = MyApp.comingPersonMap.keySet();
        for (String i : key){
            NearPerson value = MyApp.comingPersonMap.get(i);
            if(IdentityStore.getDefaultByUserIdMd5(allDatabase, i)!=null){
                MyApp.knownPersonMap.put(i, value);
            }
            MyApp.metPersonMap.put(i, value);
            // only persons seen within the last two hours get a timestamp entry
            if(!MyApp.pathCache.containsKey(i)&&Long.valueOf(GregorianCalendar.getInstance().getTimeInMillis())-value.getTimestamp()<7200000){
                MyApp.timestampCache.put(i, value.getTimestamp());
            }
            MyApp.nearPersonMap.put(i, value);
        }
        // The map is cleared after the loop, so each arrival is moved into the other maps once.
        MyApp.comingPersonMap.clear();
    }

    public void doUpdateLuckyMan() {
        UpdateLuckyMan updateLuckyMan=new UpdateLuckyMan();
        updateLuckyMan.execute(iDatabase);
    }

    public void doUpdateActionNumber(){
        if(MyApp.stringList.size()>0) {
            // The task gets a copy of the list, so clearing MyApp.stringList right after leaves
            // its id list untouched while new ids can collect.
            UpdateActionNumberForOne updateActionNumberForOne=new UpdateActionNumberForOne(new ArrayList<String>(MyApp.stringList));
            updateActionNumberForOne.execute(iDatabase,allDatabase);
            MyApp.stringList.clear();
        }
        if(MyApp.needBatchActionUpdate){
            UpdateActionNumberForBatch updateActionNumberForBatch=new UpdateActionNumberForBatch();
            updateActionNumberForBatch.execute(iDatabase,allDatabase);
            // The flag is reset once the batch task has started, so each request raises one batch
            // update.
            MyApp.needBatchActionUpdate=false;
        }
    }

    private Database iDatabase;
    private Database allDatabase;

    public void doCleanOldData() {
        CleanOldData cleanOldData=new CleanOldData();
        // Cleaning works on the global database, not on the local one.
        cleanOldData.execute(this.allDatabase);
    }


    public void stopSelf() {
        Logger.log(TAG, "stopSelf()");
        eventBus.unregister(this);
    }
}
