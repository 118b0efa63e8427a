/*
 * Stores actions taken on cards as Couchbase Lite documents of type "cardaction" and reads them
 * back through map views. Each query method attaches its view's mapper only if the view has none
 * yet, then returns an unrun Query. The count, list, find and delete helpers run those queries and
 * catch CouchbaseLiteException. On that exception they log it and return 0, null, false or what
 * they gathered so far. saveCardAction writes the properties the mappers key on (type, card_docid,
 * action_type, user_id, createtimelocallongstr), so the queries find the documents it saves.
 */
package com.bellebex.main.action;

import android.graphics.Bitmap;

import com.bellebex.main.dataobject.CAAFeeSupportData;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CAQAnswerData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;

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
 * 卡片动作写入couchbase
 */
public class CardActionStore {

    /**
     * Value of the "type" property that marks an action document; every mapper below skips
     * documents without it.
     */
    private static final String TYPE_CARD_ACTION = "cardaction";
    /**
     * Base name only: queryAllExceptUser appends "_" plus the user id, giving one view per user.
     */
    private static final String VIEW_CARD_ACTIONS = "cardactions";
    private static final String VIEW_CARD_ACTIONS_BY_ENDSMALLTS = "cardactions_by_endsmallts";
    private static final String VIEW_CARD_ACTIONS_BY_ACTIONID = "cardactions_by_actionid";
    private static final String VIEW_CARD_ACTIONS_BY_DOCID = "cardactions_by_docid";
    private static final String VIEW_CARD_ACTIONS_BY_ACTIONTYPE_BY_DOCID_BY_USERID = "cardactions_byactiontype_bydocid_byuserid";
    /**
     * queryByActionTypeAndDoc appends "_" plus the action type name, so each action type gets its
     * own view and mapper.
     */
    private static final String VIEW_CARD_ACTIONS_BY_ACTIONTYPE_BY_DOCID = "cardactions_byactiontype_bydocid";


    /**
     * 获取所有动作
     */
    public static com.couchbase.lite.Query queryAllExceptUser(Database database, final String userId) {
        // The userId is part of the view name, so each user gets its own view and its own mapper
        // bound to that userId. The version string "2" must change whenever the map logic changes,
        // so the stored index is rebuilt.
        View view = database.getView(VIEW_CARD_ACTIONS + "_" + userId);
        // getMap() is null until a mapper is set on this view, so the mapper is attached once and
        // later calls reuse it.
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_CARD_ACTION.equals(document.get("type"))) {
                        // Emits the action when no user is given or when its user_id differs from
                        // userId; a null userId yields every card action, under the view name
                        // ending in "_null".
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {
                            // Key is the document id, so rows come back in id order.
                            emitter.emit(document.get("_id"), document);
                        }
                    }
                }
            }, "2");
        }
        // No keys or range are set, so running the query returns every row of this per-user view.
        return view.createQuery();
    }

    /**
     * 按actionid查找所有动作，{"key":"22"}
     */
    public static com.couchbase.lite.Query queryByActionId(Database database, final String docId) {
        View view = database.getView(VIEW_CARD_ACTIONS_BY_ACTIONID);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_CARD_ACTION.equals(document.get("type"))) {
                        // Keyed by the action document's own id, unlike queryByDocId, which keys
                        // by the card id.
                        emitter.emit(document.get("_id"), document);
                    }
                }
            }, "1");
        }
        com.couchbase.lite.Query query = view.createQuery();
        List list = new ArrayList();
        list.add(docId);
        // Restricting keys to the one given id makes the query return at most one row: the action
        // document with that id, if it has type cardaction.
        query.setKeys(list);
        return query;
    }

    /**
     * 按卡片id查找所有动作，{"key":"22"}
     */
    public static com.couchbase.lite.Query queryByDocId(Database database, final String docId) {
        View view = database.getView(VIEW_CARD_ACTIONS_BY_DOCID);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_CARD_ACTION.equals(document.get("type"))) {
                        // Keyed by the id of the card the action belongs to, so one key can match
                        // many action rows.
                        emitter.emit(document.get("card_docid"), document);
                    }
                }
            }, "1");
        }
        com.couchbase.lite.Query query = view.createQuery();
        // A one-element key list limits rows to actions on that card; deleteByDocId uses this to
        // find every action of a card.
        List list = new ArrayList();
        list.add(docId);
        query.setKeys(list);
        return query;
    }

    /**
     * 按动作类型和卡片id查找所有动作
     */
    public static com.couchbase.lite.Query queryByActionTypeAndDoc(Database database, final String docId, final CACommonActionData.ACTION_TYPE actionType) {
        // The mapper captures actionType, so the view name carries the type name and each mapper
        // only ever serves its own type.
        View view = database.getView(VIEW_CARD_ACTIONS_BY_ACTIONTYPE_BY_DOCID + "_" + actionType.name());
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (!TYPE_CARD_ACTION.equals(document.get("type"))) {
                        return;
                    }
                    // Compares by enum name, the form saveCardAction stores in action_type.
                    if (!actionType.name().equals(document.get("action_type").toString())) {
                        return;
                    }
                    // Composite key [card_docid, createtimelocallongstr] groups rows by card and,
                    // within a card, orders them by the creation-time string, which matches
                    // numeric order when the times have the same number of digits.
                    List list = new ArrayList();
                    list.add(document.get("card_docid"));
                    list.add(document.get("createtimelocallongstr"));
                    emitter.emit(list, document);
                }
            }, "9");
        }
        com.couchbase.lite.Query query = view.createQuery();
        // Descending order with the start key above the end key returns the card's newest actions
        // first.
        query.setDescending(true);
        List startKey = new ArrayList();
        startKey.add(docId);
        // In view collation an object sorts after any string, so [docId, {}] lies above every
        // [docId, time] key of this card.
        startKey.add(new HashMap());

        List endKey = new ArrayList();
        // A one-element array sorts before any longer array with the same first element, so
        // [docId] lies below every key of this card; e.g. docId "c7" matches ["c7","1500"] and
        // ["c7","1200"] but not ["c8","1300"].
        endKey.add(docId);
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        return query;
    }

    /**
     * 按动作类型和卡片id计数
     */
    public static int countByActionType(Database database, String docId, CACommonActionData.ACTION_TYPE actionType) {
        // Returns 0 both when the card has no actions of this type and when the query fails.
        int foundActionCount = 0;
        QueryEnumerator result2 = null;
        try {
            result2 = queryByActionTypeAndDoc(database, docId, actionType).run();
            if (result2 != null) {
                foundActionCount = result2.getCount();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        return foundActionCount;
    }

    /**
     * 按动作类型和卡片id查找所有
     */
    public static List<Document> listByActionType(Database database, String docId, CACommonActionData.ACTION_TYPE actionType) {
        List<Document> listResult = new ArrayList<>();
        QueryEnumerator result2 = null;
        try {
            result2 = queryByActionTypeAndDoc(database, docId, actionType).run();
            if (result2 != null) {
                // Rows arrive newest first, and the list keeps that order.
                for (Iterator<QueryRow> it = result2; it.hasNext(); ) {
                    QueryRow row = it.next();
                    listResult.add(row.getDocument());
                }
                return listResult;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        // An empty list means the card has no such actions, but null means the query threw, so
        // callers must check for null.
        return null;
    }

    /**
     * 按动作类型和卡片id找到本人的动作
     */
    public static String findOwnDocId(Database database, String docId, CACommonActionData.ACTION_TYPE actionType, String ownUserId) {
        String ownDocId = null;
        QueryEnumerator result2 = null;
        try {
            // Scans the card's actions of this type newest first and stops at the first one owned
            // by ownUserId, so with several own actions the newest id is returned.
            result2 = queryByActionTypeAndDoc(database, docId, actionType).run();
            if (result2 != null) {
                for (Iterator<QueryRow> it = result2; it.hasNext(); ) {
                    QueryRow row = it.next();
                    Document document = row.getDocument();
                    // ownUserId must not be null, since equals is called on it.
                    if (ownUserId.equals(document.getProperty("user_id"))) {
                        ownDocId = document.getId();
                        break;
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        // null means either that the user has no such action or that the query failed.
        return ownDocId;
    }


    /**
     * 保存卡片动作信息到couchbase
     */
    public static Document saveCardAction(Database database, CACommonActionData caCommonActionData, boolean withPhoto) throws CouchbaseLiteException {
        Document unsavedCardAction = null;
        // 创建HashMap, 保存卡片动作到couchbase
        Map<String, Object> mapCardAction = new HashMap<String, Object>();
        // These properties feed the views: type, card_docid, action_type, user_id and
        // createtimelocallongstr are what the mappers read.
        mapCardAction.put("type", TYPE_CARD_ACTION);
        mapCardAction.put("createtimedisplaystr", caCommonActionData.getCreatetimestr());
        // The creation time is stored as a string; queryByEndSmallTs parses it back to Long, while
        // queryByActionTypeAndDoc keys on the string itself.
        mapCardAction.put("createtimelocallongstr", caCommonActionData.getCreatetimelong().toString());
        // Server time starts as "0"; nothing in this class updates it.
        mapCardAction.put("createtimeserverlongstr", "0");
        mapCardAction.put("card_docid", caCommonActionData.getCard_docid());
        mapCardAction.put("action_type", caCommonActionData.getActiontype().name());
        mapCardAction.put("user_id", caCommonActionData.getIdentityData().getUser_id());
        mapCardAction.put("useridmd5", Md5Util.md5(caCommonActionData.getIdentityData().getUser_id()));
        mapCardAction.put("identitytype", caCommonActionData.getIdentityData().getIdentitytype());
        // BUSINESS identities copy the business fields and every other type is cast to the social
        // identity, so the identity object must be the class matching its declared type.
        if (caCommonActionData.getIdentityData().getIdentitytype() == CICommonIdentityData.IDENTITY_TYPE.BUSINESS) {
            CIBusinessIdentityData identity = (CIBusinessIdentityData) caCommonActionData.getIdentityData();
            mapCardAction.put("name", identity.getName());
            mapCardAction.put("company", identity.getCompany());
            mapCardAction.put("position", identity.getPosition());
            mapCardAction.put("industry", identity.getIndustry());
        } else {
            CISocialIdentityData identity = (CISocialIdentityData) caCommonActionData.getIdentityData();
            mapCardAction.put("nickname", identity.getNickname());
            mapCardAction.put("woorman", identity.getWoorman());
            mapCardAction.put("interest", identity.getInterest());
            mapCardAction.put("slogan", identity.getSlogan());
        }

        //根据不同的action设定不同的内容值
        switch (caCommonActionData.getActiontype()) {
            case ACTION_COMMENT:
                CASocialCommentData saad = (CASocialCommentData) caCommonActionData;
                mapCardAction.put("text", saad.getText());
                break;
            case ACTION_ANSWER:
                CAQAnswerData answerData = (CAQAnswerData) caCommonActionData;
                mapCardAction.put("text", answerData.getText());
                break;
            case ACTION_FEESUPPORT:
                CAAFeeSupportData feeSupportData = (CAAFeeSupportData) caCommonActionData;
                mapCardAction.put("text", feeSupportData.getText());
                break;
        }

        // A null action id creates a document with a generated id; otherwise the document with
        // that id is fetched, or created if absent, so a save can target an earlier action.
        if (caCommonActionData.getAction_docid() == null) {
            unsavedCardAction = database.createDocument();
        } else {
            unsavedCardAction = database.getDocument(caCommonActionData.getAction_docid());
        }
        UnsavedRevision revision = unsavedCardAction.createRevision();
        // The id goes into the map before setProperties so the saved document records its own id
        // in action_docid.
        mapCardAction.put("action_docid", unsavedCardAction.getId());
        // setProperties replaces the revision's whole property set with this map.
        revision.setProperties(mapCardAction);

        // The photo is optional: if loading or compressing it fails, the error is logged and the
        // action is saved without the attachment.
        if (withPhoto) {
            try {
                Bitmap small = IdentityStore.getBigPhotoSmall(database, caCommonActionData.getIdentityData().getUser_id());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                small.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                revision.setAttachment("bigphoto_s.jpg", "image/jpg", new ByteArrayInputStream(stream.toByteArray()));
            } catch (Exception e) {
                e.printStackTrace();
                CoreLogWriter.logException(e);
            }
        }

        // A failed save stores nothing, so nothing is deleted; its exception reaches the caller
        // through the throws clause.
        revision.save();
        // Returns the saved document; its id is the one written to action_docid.
        return unsavedCardAction;
    }


    /**
     * 删除一个对卡片的动作
     */
    public static boolean deleteCardAction(Database database, CACommonActionData caCommonActionData) {
        boolean result = false;
        try {
            // Looks up the caller's newest action of the same type on the same card; only that one
            // document is deleted, even if the user has several.
            String ownDocId = CardActionStore.findOwnDocId(database, caCommonActionData.getCard_docid(), caCommonActionData.getActiontype(), caCommonActionData.getIdentityData().getUser_id());
            // Deletes only when the id resolves to an existing document with a current revision;
            // otherwise returns false without changing the database.
            if (ownDocId != null && database.getExistingDocument(ownDocId) != null && database.getExistingDocument(ownDocId).getCurrentRevision() != null) {
                database.getExistingDocument(ownDocId).delete();
                // true only after delete() returned without throwing.
                result = true;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        return result;
    }


    /**
     * 按结束时间大小保存的倒排查询，用于page
     */
    public static Query queryByEndSmallTs(Database database, final String endsmallts) {
        View view = database.getView(VIEW_CARD_ACTIONS_BY_ENDSMALLTS);
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_CARD_ACTION.equals(document.get("type"))) {
                        // Key is the creation time parsed as a Long, so rows sort numerically,
                        // unlike the string keys of queryByActionTypeAndDoc.
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            }, "1");
        }

        Query query = view.createQuery();
        // Descending with a null start key begins at the newest action and walks down to
        // endsmallts; e.g. endsmallts "1000" returns keys 1500, 1200 and 1000 but not 900.
        query.setDescending(true);
        query.setStartKey(null);
        // A non-numeric endsmallts throws NumberFormatException, which the helpers below do not
        // catch.
        query.setEndKey(new Long(endsmallts));
        return query;
    }

    /**
     * Returns ids of actions at or after endsmallts whose user_id equals the user id in
     * MyApp.profileData, newest first; a failed query is logged and returns what was gathered.
     */
    public static List<String> listOwnDocIds(Database database, String endsmallts) {
        List<String> listOwnDocIds = new ArrayList<>();
        QueryEnumerator result = null;
        try {
            result = queryByEndSmallTs(database, endsmallts).run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                String doc_id = document.getId();
                if (document.getProperty("user_id").equals(MyApp.profileData.getUser_id())) {
                    listOwnDocIds.add(doc_id);
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        return listOwnDocIds;
    }

    /**
     * Counts every action at or after endsmallts regardless of user, so it can exceed the size of
     * listOwnDocIds for the same value.
     */
    public static int countByEndSmallTs(Database database, String endsmallts) {
        int count = 0;
        try {
            QueryEnumerator result = queryByEndSmallTs(database, endsmallts).run();
            count = result.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        return count;
    }

    /**
     * Deletes the actions on the card with this document id.
     */
    public static Boolean deleteByDocId(Database database, String cardDocId) {
        Boolean deleteResult = Boolean.valueOf(false);
        List<String> listOwnDocIds = new ArrayList<>();
        QueryEnumerator result = null;
        try {
            // Ids are collected first and deleted afterwards, so all query rows are read before
            // the database changes.
            result = queryByDocId(database, cardDocId).run();
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                String doc_id = document.getId();
                listOwnDocIds.add(doc_id);
            }
            // If a delete throws partway, earlier deletions stay and the method returns false.
            for (String docId : listOwnDocIds) {
                database.getDocument(docId).delete();
            }
            // A card with no actions also yields true.
            deleteResult = true;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
            deleteResult = false;
        }
        return deleteResult;
    }
}
