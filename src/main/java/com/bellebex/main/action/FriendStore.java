/*
 * Stores friend relations as Couchbase Lite documents of type "friend" and queries them through
 * views keyed by creation time, document id or friend user id. saveFriend derives the document id
 * from the current profile's user id and the friend's MD5 and writes only when no document has
 * that id. It attaches the friend's small photo, read from a second database. The query methods
 * attach their mapper once per view and return an unrun Query. The count and list helpers run the
 * end-timestamp query, print the stack trace on CouchbaseLiteException and return what they have.
 */
package com.bellebex.main.action;

import android.graphics.Bitmap;

import com.bellebex.main.dataobject.ZzFriendData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Predicate;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.util.Log;

import info.calraro.MyApp;
import info.calraro.log.CoreLogWriter;
import info.calraro.hash.Md5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 朋友持久化
 */
public class FriendStore {

    /**
     * Value of the "type" property that every mapper here requires.
     */
    private static final String TYPE_FRIEND = "friend";
    private static final String VIEW_FRIENDS_BY_ENDSMALLTS = "friends_by_endsmallts";
    private static final String VIEW_FRIENDS = "friends";
    private static final String VIEW_FRIEND_BY_DOCID = "friend_by_docid";
    private static final String VIEW_FRIEND_BY_FRIENDID = "friend_by_friendid";

    /**
     * 获取所有friends
     */
    public static com.couchbase.lite.Query queryFriendsExceptUser(Database database, final String userId) {
        // The mapper is attached once and emits every friend; the userId is applied per query.
        View view = database.getView(VIEW_FRIENDS);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_FRIEND.equals(document.get("type"))) {
                        // Keys on the creation time as a Long, so the descending query lists the
                        // newest friends first.
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            }, "3");
        }
        com.couchbase.lite.Query query = view.createQuery();
        query.setDescending(true);
        if (userId != null) {
            // Rows whose friend_user_id equals userId are dropped after the view lookup; a null
            // userId keeps all rows.
            query.setPostFilter(new Predicate<QueryRow>() {
                @Override
                public boolean apply(QueryRow row) {
                    return !userId.equals(row.getDocument().getProperty("friend_user_id"));
                }
            });
        }
        return query;
    }

    /**
     * 获取所有friends，根据friend的doc_id
     */
    public static com.couchbase.lite.Query queryFriendByDocId(Database database, final String friendUserIdMd5) {
        View view = database.getView(VIEW_FRIEND_BY_DOCID);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_FRIEND.equals(document.get("type"))) {
                        // doc_id holds the full id built in saveFriend, "friend:" + own id MD5 +
                        // ":" + friend MD5, so the argument must have that form to match. The
                        // id is matched through the query keys.
                        emitter.emit(document.get("doc_id"), document);
                    }
                }
            }, "2");
        }
        Query query = view.createQuery();
        List list = new ArrayList();
        // With one key, the query returns the friend document saved under that full id, if any.
        list.add(friendUserIdMd5);
        query.setKeys(list);
        query.setDescending(true);
        return query;
    }

    /**
     * 获取所有friends,针对某个friendid,如果不为空，说明已存在
     */
    public static com.couchbase.lite.Query queryByFriendId(Database database, final String friendUserId) {
        View view = database.getView(VIEW_FRIEND_BY_FRIENDID);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_FRIEND.equals(document.get("type"))) {
                        // Keyed by the friend's plain user id, not its MD5.
                        emitter.emit(document.get("friend_user_id"), document);
                    }
                }
            }, "3");
        }
        com.couchbase.lite.Query query = view.createQuery();
        List list = new ArrayList();
        list.add(friendUserId);
        // A non-empty result means a friend document for this user already exists.
        query.setKeys(list);
        return query;
    }

    /**
     * 保存朋友信息到couchbase
     */
    public static Document saveFriend(Database database, Database databaseForPhoto, ZzFriendData zzFriendData) {
        // The id is fixed for a pair of current user and friend, so saving the same friend twice
        // targets one document; e.g. own MD5 "a1" and friend MD5 "b2" give "friend:a1:b2".
        String declareDocId = "friend:" + Md5Util.md5(MyApp.profileData.getUser_id()) + ":" + zzFriendData.getFriend_userid_md5();
        Document existingDocument = database.getExistingDocument(declareDocId);
        // An existing document is returned unchanged; friend data is written only the first time.
        if (existingDocument == null) {
            try {
                existingDocument = database.getDocument(declareDocId);
                Map<String, Object> mapDeclare = new HashMap<>();
                mapDeclare.put("type", TYPE_FRIEND);
                mapDeclare.put("createtimedisplaystr", zzFriendData.getCreatetimestr());
                // Stored as whatever getCreatetimelong returns; the mappers call toString and then
                // Long.valueOf, so any value whose text is a number works.
                mapDeclare.put("createtimelocallongstr", zzFriendData.getCreatetimelong());
                mapDeclare.put("createtimeserverlongstr", "0");
                mapDeclare.put("whoadd_userid", zzFriendData.getWhoadd_userid());
                mapDeclare.put("friend_user_id", zzFriendData.getFriend_userid());
                mapDeclare.put("friend_userid_md5", zzFriendData.getFriend_userid_md5());
                // The id is repeated in doc_id so queryFriendByDocId can key on it.
                mapDeclare.put("doc_id", declareDocId);
                UnsavedRevision revision = existingDocument.createRevision();
                revision.setProperties(mapDeclare);

                try {
                    // The photo comes from databaseForPhoto, which may differ from the database
                    // the friend is written to; a failure is logged and the friend is saved
                    // without it.
                    Bitmap small = IdentityStore.getBigPhotoSmall(databaseForPhoto, zzFriendData.getFriend_userid());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    small.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    revision.setAttachment("bigphoto_s.jpg", "image/jpg", new ByteArrayInputStream(stream.toByteArray()));
                } catch (Exception e) {
                    e.printStackTrace();
                    CoreLogWriter.logException(e);
                }
                revision.save();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
                Log.e("MyApp", "Cannot update document", e);
                // On a failed save the method returns null rather than the unsaved document.
                existingDocument = null;
            }
        }
        return existingDocument;
    }

    /**
     * 按结束时间大小保存的倒排查询，用于page
     */
    public static Query queryFriendsByEndSmallTs(Database database, final String endsmallts) {
        View view = database.getView(VIEW_FRIENDS_BY_ENDSMALLTS);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_FRIEND.equals(document.get("type"))) {
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            }, "1");
        }

        Query query = view.createQuery();
        // Newest first, from the top key down to endsmallts, the same paging range as
        // CardActionStore.queryByEndSmallTs.
        query.setDescending(true);
        query.setStartKey(null);
        // A non-numeric endsmallts throws NumberFormatException, which neither helper below
        // catches.
        query.setEndKey(new Long(endsmallts));
        return query;
    }

    /**
     * Counts friends added by anyone at or after endsmallts; on failure only the stack trace is
     * printed and 0 is returned.
     */
    public static int countFriendsByEndSmallTs(Database database, String endsmallts) {
        int count = 0;
        try {
            QueryEnumerator result = queryFriendsByEndSmallTs(database, endsmallts).run();
            count = result.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Keeps only friends whose whoadd_userid equals the user id in MyApp.profileData, newest
     * first.
     */
    public static List<String> listOwnFriendIds(Database database, String endsmallts) {
        List<String> listOwnFriendIds = new ArrayList<>();
        QueryEnumerator result = null;
        try {
            result = queryFriendsByEndSmallTs(database, endsmallts).run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                String doc_id = document.getId();
                if (document.getProperty("whoadd_userid").equals(MyApp.profileData.getUser_id())) {
                    listOwnFriendIds.add(doc_id);
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return listOwnFriendIds;
    }
}
