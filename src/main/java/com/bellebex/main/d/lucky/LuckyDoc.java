/*
 * Declares the friend service: adding a friend through a Callback, checking friendship, listing
 * friends' identities, and counting or listing friend ids in a database the caller passes.
 */
package com.bellebex.main.d.lucky;

import android.content.Context;

import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ZzFriendData;
import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.service.callback.Callback;
import com.couchbase.lite.Database;

import java.util.List;

public interface LuckyDoc extends ServiceContract {

    int countFriends(Database db, String userId);

    List<String> listFriendIds(Database db, String userId);

    boolean addFriend(ZzFriendData zzFriendData, Callback callback);

    /**
     * 查询本人的好友
     */
    List<CICommonIdentityData> getFriends();

    boolean isFriend(String userId);

    /**
     * 注入所需的数据库对象
     */
    void initDatabases(Context contextP);
}
