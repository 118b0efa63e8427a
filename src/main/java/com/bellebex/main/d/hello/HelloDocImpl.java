/*
 * Stores and reads hello records in two Couchbase Lite databases that initDatabases fetches from
 * CouchbaseManager, and it must run before any other call or the Database fields are null.
 * sendHello saves through HelloQueries and reports on a Callback. The two list methods query hello
 * documents for the current profile user, resolve each counterpart's default identity in
 * allHelloDb and convert it with buildIdentity. Counts and id lists delegate to HelloQueries on a
 * database the caller supplies.
 */
package com.bellebex.main.d.hello;

import android.content.Context;

import com.bellebex.main.action.HelloQueries;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.dataobject.ZzHelloData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;

import java.util.ArrayList;
import java.util.List;

public class HelloDocImpl extends BaseService implements HelloDoc {
    private static final String TAG = HelloDocImpl.class.getSimpleName();


    /**
     * Both handles are set only by initDatabases; allHelloDb serves every query here, while
     * iHelloDb is used only as the first argument of the send-time save.
     */
    private Database allHelloDb;
    private Database iHelloDb;

    private Context context;


    /**
     * 保存打过招呼记录
     */
    @Override
    public boolean sendHello(ZzHelloData zzHelloData, Callback callback) {
        // Callback order is onStart, then onSuccess or onFailure, then onFinish once on every
        // path.
        callback.onStart();
        try {
            // A null result from saveHello, which receives both databases, is the refusal case:
            // the failure message reports a limit of three, and the method returns false without
            // the second save.
            if (HelloQueries.saveHello(iHelloDb, allHelloDb, zzHelloData) == null) {
                callback.onFailure("超过3次限制");
                callback.onFinish();
                return false;
            } else {
                // After the first save succeeds, saveHello is called again with allHelloDb in both
                // database positions.
                HelloQueries.saveHello(allHelloDb, allHelloDb, zzHelloData);
                callback.onSuccess();
                // Records the target user's id in the app-wide MyApp.idList, after onSuccess has
                // already fired.
                MyApp.idList.add(zzHelloData.getHelloto_user_id());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from the second save or from idList, gets onFailure and
            // then onFinish, yet the method still returns true; false comes only from the
            // null-save branch.
            callback.onFailure("打招呼失败");
        }
        callback.onFinish();
        return true;
    }

    @Override
    public int countHellos(String userid) {
        return HelloQueries.countByTo(allHelloDb, userid);
    }

    @Override
    public int countHellosReceived(String userid) {
        return HelloQueries.countBySay(allHelloDb, userid);
    }

    @Override
    public List<CICommonIdentityData> getSentHellos() {
        List<CICommonIdentityData> list = new ArrayList<>();
        try {
            // Rows come from queryBySay for the current profile user, and each row's
            // helloto_user_id names the other party, whose default identity is looked up in
            // allHelloDb. Rows whose identity is missing are skipped.
            QueryEnumerator queryEnumerator = HelloQueries.queryBySay(allHelloDb, MyApp.profileData.getUser_id()).run();
            while (queryEnumerator.hasNext()) {
                QueryRow next = queryEnumerator.next();
                Document doc = next.getDocument();
                String userID = doc.getProperty("helloto_user_id").toString();
                Document identity = IdentityStore.getDefaultByUserId(allHelloDb, userID);
                if (identity != null)
                    list.add(buildIdentity(identity, doc.getId()));
            }
        } catch (CouchbaseLiteException e) {
            // A CouchbaseLiteException ends the loop early; rows already converted are still
            // returned.
            e.printStackTrace();
        }
        // An empty result yields null rather than an empty list, so callers must null-check.
        if (list.size() > 0)
            return list;
        return null;
    }

    @Override
    public List<CICommonIdentityData> getReceivedHellos() {
        List<CICommonIdentityData> list = new ArrayList<>();
        try {
            // Mirrors getSentHellos, using queryByTo for the current user and taking the
            // counterpart from sayhello_user_id.
            QueryEnumerator queryEnumerator = HelloQueries.queryByTo(allHelloDb, MyApp.profileData.getUser_id()).run();
            while (queryEnumerator.hasNext()) {
                QueryRow next = queryEnumerator.next();
                Document doc = next.getDocument();
                String userID = doc.getProperty("sayhello_user_id").toString();
                Document identity = IdentityStore.getDefaultByUserId(allHelloDb, userID);
                if (identity != null)
                    list.add(buildIdentity(identity, doc.getId()));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        if (list.size() > 0)
            return list;
        return null;
    }


    @Override
    public int countHellosBetween(Database db, String start_small_ts) {
        return HelloQueries.countEndSmallTs(db, start_small_ts);
    }

    @Override
    public List<String> listHelloIds(Database db, String end_small_ts) {
        return HelloQueries.listMyHelloIds(db, end_small_ts);
    }


    @Override
    public ZzHelloData getHello(Database db, String helloId) {
        ZzHelloData helloData = new ZzHelloData();
        try {
            // Exactly one matching row is required; zero or several rows, or a null enumerator,
            // return null.
            QueryEnumerator queryEnumerator = HelloQueries.queryByDocId(db, helloId).run();
            if (null != queryEnumerator && queryEnumerator.getCount() == 1) {
                QueryRow row = queryEnumerator.getRow(0);

                Document document = row.getDocument();

                // createtimelocallongstr and hellonum are stored as strings and parsed here. A
                // missing or non-numeric value throws out of the method, since only
                // CouchbaseLiteException is caught.
                helloData.setCreatetimelong(Long.valueOf(document.getProperty("createtimelocallongstr").toString()));
                helloData.setCreatetimestr(document.getProperty("createtimedisplaystr").toString());
                helloData.setDoc_id(document.getId());

                helloData.setSayhello_user_id(document.getProperty("sayhello_user_id").toString());
                helloData.setHelloto_user_id(document.getProperty("helloto_user_id").toString());

                helloData.setHellonum(Integer.valueOf(document.getProperty("hellonum").toString()));
            } else {
                helloData = null;
            }

        } catch (CouchbaseLiteException e) {
            // On a query error the caller also gets null, the same as for a missing hello.
            helloData = null;
            e.printStackTrace();
        }
        return helloData;
    }

    @Override
    public void updateHello(ZzHelloData hello, Callback callback) {

    }

    @Override
    public void initDatabases(Context contextP) {
        context = contextP;
        iHelloDb = CouchbaseManager.getInstance(context).getiHello();
        allHelloDb = CouchbaseManager.getInstance(context).getAllHello();
    }

    /**
     * Converts an identity document into a business or social data object according to its
     * identitytype string, then stamps the hello document id and the identity's own document id.
     * Any identitytype other than BUSINESS or SOCIAL leaves cib null, so the setHello_docid call
     * throws NullPointerException.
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
        cib.setHello_docid(docId);
        cib.setIdentityid(identity.getId());
        return cib;
    }
}
