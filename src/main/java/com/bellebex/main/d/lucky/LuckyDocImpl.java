/*
 * Manages friend records with FriendStore over the two Couchbase Lite databases set by
 * initDatabases, which must run first. addFriend reports through a Callback. isFriend checks
 * iHelloDb, while getFriends reads allHelloDb and turns each friend's default identity into a
 * business or social data object with buildIdentity. Counting and id listing delegate to
 * FriendStore on a database the caller supplies.
 */
package com.bellebex.main.d.lucky;

import android.content.Context;

import com.bellebex.main.action.FriendStore;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.dataobject.ZzFriendData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import info.calraro.modules.CouchbaseManager;

import java.util.ArrayList;
import java.util.List;

public class LuckyDocImpl extends BaseService implements LuckyDoc {
    private static final String TAG = LuckyDocImpl.class.getSimpleName();

    /**
     * Set only by initDatabases. isFriend reads iHelloDb, getFriends reads allHelloDb, and saves
     * receive both.
     */
    private Database allHelloDb;
    private Database iHelloDb;

    private Context context;

    @Override
    public boolean addFriend(ZzFriendData zzFriendData, Callback callback) {
        callback.onStart();
        try {
            // A null saveFriend result sends only onFinish and returns false; no onFailure is sent
            // in that case.
            if (FriendStore.saveFriend(iHelloDb, allHelloDb, zzFriendData) == null) {
                callback.onFinish();
                return false;
            } else {
                callback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception sends onFailure(null) and then onFinish, and the method still returns
            // true. On success the order is onStart, onSuccess, onFinish.
            callback.onFailure(null);
        }
        callback.onFinish();
        return true;
    }

    @Override
    public boolean isFriend(String userId) {
        try {
            // Any matching row in iHelloDb counts as friendship; a query error is printed and
            // reported as false.
            int count = FriendStore.queryByFriendId(iHelloDb, userId).run().getCount();
            return 0 < count;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<CICommonIdentityData> getFriends() {
        List<CICommonIdentityData> list = new ArrayList<>();
        try {
            // The query is built with null as its user argument. Each row's friend_user_id is
            // resolved to that user's default identity in allHelloDb, and friends without one are
            // skipped.
            QueryEnumerator queryEnumerator = FriendStore.queryFriendsExceptUser(allHelloDb, null).run();
            while (queryEnumerator.hasNext()) {
                QueryRow next = queryEnumerator.next();
                Document doc = next.getDocument();
                String userID = doc.getProperty("friend_user_id").toString();
                Document identity = IdentityStore.getDefaultByUserId(allHelloDb, userID);
                if (identity != null)
                    list.add(buildIdentity(identity, doc.getId()));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // No friends, or none with an identity, returns null rather than an empty list.
        if (list.size() > 0)
            return list;
        return null;
    }

    /**
     * Uses the same mapping as HelloDocImpl's converter, except that the row's document id goes to
     * friend_docid. An identitytype other than BUSINESS or SOCIAL leaves cib null, so
     * setFriend_docid throws NullPointerException.
     */
    private CICommonIdentityData buildIdentity(Document identity, String docId) {
        CICommonIdentityData cib = null;
        switch (identity.getProperty("identitytype").toString()) {
            case "BUSINESS":
                CIBusinessIdentityData ciBusinessIdentityData = new CIBusinessIdentityData();
                ciBusinessIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ciBusinessIdentityData.setUser_id(identity.getProperty("user_id").toString());
                ciBusinessIdentityData.setName(identity.getProperty("name").toString());
                ciBusinessIdentityData.setCompany(identity.getProperty("company").toString());
                ciBusinessIdentityData.setPosition(identity.getProperty("position").toString());
                ciBusinessIdentityData.setIndustry(identity.getProperty("industry").toString());
                cib = ciBusinessIdentityData;
                break;
            case "SOCIAL":
                CISocialIdentityData ciSocialIdentityData = new CISocialIdentityData();
                ciSocialIdentityData.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                ciSocialIdentityData.setUser_id(identity.getProperty("user_id").toString());
                ciSocialIdentityData.setNickname(identity.getProperty("nickname").toString());
                ciSocialIdentityData.setWoorman(identity.getProperty("woorman").toString());
                ciSocialIdentityData.setInterest(identity.getProperty("interest").toString());
                ciSocialIdentityData.setSlogan(identity.getProperty("slogan").toString());
                cib = ciSocialIdentityData;
                break;
        }
        cib.setFriend_docid(docId);
        cib.setIdentityid(identity.getId());
        return cib;
    }

    @Override
    public int countFriends(Database db, String start_small_ts) {
        // Delegates to countFriendsByEndSmallTs on the caller's database.
        return FriendStore.countFriendsByEndSmallTs(db, start_small_ts);
    }

    @Override
    public void initDatabases(Context contextP) {
        context = contextP;
        iHelloDb = CouchbaseManager.getInstance(context).getiHello();
        allHelloDb = CouchbaseManager.getInstance(context).getAllHello();
    }

    @Override
    public List<String> listFriendIds(Database db, String smallTs) {
        // Returns listOwnFriendIds for the caller's database and string unchanged.
        return FriendStore.listOwnFriendIds(db, smallTs);
    }

}
