/*
 * Declares the hello-record service: sending a hello through a Callback, counting and listing
 * hellos per user, and reading one hello by document id. Implementations rely on initDatabases
 * having been called first.
 */
package com.bellebex.main.d.hello;

import android.content.Context;

import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ZzHelloData;
import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.service.callback.Callback;
import com.couchbase.lite.Database;

import java.util.List;

public interface HelloDoc extends ServiceContract {


    boolean sendHello(ZzHelloData zzHelloData, Callback callback);

    int countHellos(String userId);

    int countHellosReceived(String userId);

    List<CICommonIdentityData> getSentHellos();

    List<CICommonIdentityData> getReceivedHellos();

    /**
     * Unlike the list methods, these three take the Database to query as an argument instead of
     * using the injected ones.
     */
    int countHellosBetween(Database db, String end_small_ts);

    List<String> listHelloIds(Database db, String end_small_ts);

    ZzHelloData getHello(Database db, String helloId);

    void updateHello(ZzHelloData hello, Callback callback);

    /**
     * 注入所需的数据库对象
     */
    void initDatabases(Context contextP);

}
