/*
 * Keeps user identity documents in a Couchbase Lite database and answers lookups over them. Each
 * identity lives under the id "identity:<type>_<md5 of user_id>", so a user has at most one
 * document per identity type. The query* methods register one named view apiece with a map that
 * runs only once and hand back a configured Query. The get*, update*, list* and count* helpers run
 * those queries and read or rewrite the matching documents. The map is registered only when a view
 * has none, so the userId captured for the exclusion filter is the one from whichever call
 * registered that view first.
 */
package com.bellebex.main.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.util.BitmapUtils;
import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdentityStore {
    public static final String TYPE_IDENTITY = "identity";//文档类型标识值

    private static final String VIEW_IDENTITYS = "identitys";//基于创建时间。标识列表视图
    private static final String VIEW_PRESENT = "identitys_present";//基于在线状态。标识列表视图
    private static final String VIEW_GEOTS = "identitys_geots";//基于geots。标识列表视图
    private static final String VIEW_FSTTS = "identitys_fstts";//基于首次在线时间。
    private static final String VIEW_ONLINETS = "identitys_onlinets";//基于最后在线时间。
    private static final String VIEW_BY_ID = "identitys_by_id";//基于user_id。
    private static final String VIEW_BY_IDMD5 = "identitys_by_idmd5";//基于user_id的Md5编码。

    public static Query queryByCreateTime(final Database database, final String userId) {//得到时间排序的identity文档集合
        View view = database.getView(VIEW_IDENTITYS);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            // The second argument to setMap is the map version; Couchbase Lite rebuilds the index
            // when it changes, so any edit to a map body here needs a new version string.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        // With a null userId every identity is emitted; otherwise rows whose
                        // user_id equals userId are left out.
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {//不是自己的文档
                            // The stored string is parsed to Long so keys collate numerically,
                            // letting the descending query below return the most recently created
                            // identities first.
                            emitter.emit(Long.valueOf(document.get("createtimeserverlongstr").toString()), document);
                        }
                    }
                }
            }, "3");

        }
        Query query = view.createQuery();
        query.setDescending(true);//较大的键在前面
        // Together with descending order this yields at most the 50 newest rows, a cap that
        // countIdentities and listIdentityIds inherit.
        query.setLimit(50);
        return query;
    }

    public static Query queryByPresence(final Database database, final String userId) {//得到在线状态排序的identity文档集合
        View view = database.getView(VIEW_PRESENT);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {//不是自己的文档
                            // Array keys collate element by element: descending puts ispresent 1
                            // ahead of 0, then orders each group by firstpresentts from high to
                            // low.
                            List key = new ArrayList();
                            key.add(document.get("ispresent"));
                            // firstpresentts is stored as a string, so within a presence group it
                            // compares as text; for millisecond strings of equal length this
                            // matches numeric order.
                            key.add(document.get("firstpresentts"));
                            emitter.emit(key, document);
                        }
                    }
                }
            }, "3");

        }
        Query query = view.createQuery();
        query.setDescending(true);//较大的键在前面
        query.setLimit(50);
        return query;
    }

    public static Query queryByGeots(final Database database, final String userId) {//得到geots排序的identity文档集合
        View view = database.getView(VIEW_GEOTS);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {//不是自己的文档
                            // geots is emitted as stored, with no parsing; saveIdentity fills it
                            // from the identity's local create time.
                            emitter.emit(document.get("geots"), document);
                        }
                    }
                }
            }, "2");

        }
        Query query = view.createQuery();
        query.setDescending(true);//较大的键在前面
        query.setLimit(50);
        return query;
    }

    public static Query queryActiveByFirstPresent(final Database database, final String userId) {//得到活跃的、按首次在线时间排序的identity文档集合
        View view = database.getView(VIEW_FSTTS);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {//不是自己的文档
                            // Only documents whose activets, parsed as a long, is later than
                            // MyApp.startTimeMs at indexing time are emitted; others never enter
                            // this view.
                            if (Long.valueOf(document.get("activets").toString()) > MyApp.startTimeMs) {//活跃时间晚于MyApp.startTimeMs
                                emitter.emit(Long.valueOf(document.get("firstpresentts").toString()), document);
                            }
                        }
                    }
                }
            }, "6");

        }
        Query query = view.createQuery();
        query.setDescending(true);//较大的键在前面
        query.setLimit(50);
        return query;
    }

    public static Query queryByOnlineTs(final Database database, final String userId) {//得到最后在线时间的排序的identity文档集合
        View view = database.getView(VIEW_ONLINETS);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        if (userId == null || (userId != null && !userId.equals(document.get("user_id")))) {//不是自己的文档
                            // onlinets is written by saveIdentity and refreshed by
                            // updateOnlineTime, so this view orders users by their latest recorded
                            // online time.
                            emitter.emit(Long.valueOf(document.get("onlinets").toString()), document);
                        }
                    }
                }
            }, "1");

        }
        Query query = view.createQuery();
        query.setDescending(true);//较大的键在前面
        // The 119-row cap also bounds how many rows listOfflineUserIds can inspect.
        query.setLimit(119);
        return query;
    }

    public static Query queryByUserId(final Database database, final String userId) {//按user_id查询identity文档
        View view = database.getView(VIEW_BY_ID);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        // Every identity is indexed here regardless of user, so one user with
                        // several identity types yields several rows under the same key.
                        emitter.emit(document.get("user_id"), document);
                    }
                }
            }, "2");

        }
        Query query = view.createQuery();
        List ids = new ArrayList();
        ids.add(userId);
        // Restricting the query to the single key userId returns exactly the rows whose user_id
        // equals it, possibly one per identity type.
        query.setKeys(ids);
        return query;
    }

    public static Query queryByUserIdMd5(final Database database, final String userId) {//按user_id的Md5编码查询identity文档
        View view = database.getView(VIEW_BY_IDMD5);//create a Couchbase Lite view for the result set, assigning the name
        if (view.getMap() == null) {//Mapper maps the view：A map for a CouchbaseLite view take documents as input and emits one or more rows.
            view.setMap(new Mapper() {
                @Override          //Case for a Map Function
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (TYPE_IDENTITY.equals(document.get("type"))) {//identity文档
                        // Keyed by the stored MD5 of user_id, so callers must pass the MD5 value
                        // itself, as getUserId's parameter name shows.
                        emitter.emit(document.get("useridmd5"), document);
                    }
                }
            }, "3");

        }
        Query query = view.createQuery();
        List ids = new ArrayList();
        ids.add(userId);
        query.setKeys(ids);
        return query;
    }

    /**
     * Returns the first row whose isdefault string is "true"; if none is, it falls back to the
     * last row iterated, so any user with at least one identity gets a document.
     */
    public static Document getDefaultByUserId(Database database, String userId) {//得到某个id的缺省用户标识
        try {
            QueryEnumerator rs = queryByUserId(database, userId).run();
            // No rows, or a failed query run, ends in null.
            if (rs != null && rs.getCount() > 0) {
                Document ids = null;
                while (rs.hasNext()) {
                    ids = rs.next().getDocument();
                    // isdefault is kept as the strings "true" or "false" (Boolean.toString in
                    // saveIdentity, literals in setDefaultIdentity), hence the string comparison.
                    if (ids.getProperty("isdefault").equals("true")) {
                        return ids;
                    }
                }
                return ids;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same default-then-last-row rule as getDefaultByUserId but through the MD5 view; query
     * failures are swallowed and give null.
     */
    public static Document getDefaultByUserIdMd5(Database database, String userId) {//得到某个id的缺省用户标识
        try {
            QueryEnumerator rs = queryByUserIdMd5(database, userId).run();
            if (rs != null && rs.getCount() > 0) {
                Document ids = null;
                while (rs.hasNext()) {
                    ids = rs.next().getDocument();
                    if (ids.getProperty("isdefault").equals("true")) {
                        return ids;
                    }
                }
                return ids;
            }
        } catch (CouchbaseLiteException e) {
        }
        return null;
    }

    /**
     * Unlike the default lookups there is no fallback: if no identity of the given type exists, or
     * the query fails, the result is null.
     */
    public static Document getByUserIdAndType(Database database, String userId, CICommonIdentityData.IDENTITY_TYPE type) {//得到某个id和类型的用户标识
        try {
            QueryEnumerator rs = queryByUserId(database, userId).run();
            if (rs != null && rs.getCount() > 0) {
                Document ids = null;
                while (rs.hasNext()) {
                    ids = rs.next().getDocument();
                    // Type is matched by enum name, as saveIdentity stores it with name().
                    if (ids.getProperty("identitytype").equals(type.name())) {
                        return ids;
                    }
                }
            }
        } catch (CouchbaseLiteException e) {

        }
        return null;
    }


    public static Boolean existsIdentity(Database database, CICommonIdentityData identityData) {//用户标识是否已存在
        // Checks only for a document under the derived id, without running any view query; e.g. a
        // SOCIAL identity for user "u1" is looked up as "identity:SOCIAL_" followed by md5("u1").
        if (database.getExistingDocument("identity:" + identityData.getIdentitytype().toString() + "_" + Md5Util.md5(identityData.getUser_id())) != null) {
            return true;
        }
        return false;
    }

    /**
     * Create-only: if a document already exists under the derived id it is returned unchanged and
     * identityData is ignored; update changes through updateIdentity instead.
     */
    public static Document saveIdentity(Database database, CICommonIdentityData identityData, Boolean setAttach) {//保存identity文档

        Document document = null;
        if (database.getExistingDocument("identity:" + identityData.getIdentitytype().toString() + "_" + Md5Util.md5(identityData.getUser_id())) != null) {
            document = database.getExistingDocument("identity:" + identityData.getIdentitytype().toString() + "_" + Md5Util.md5(identityData.getUser_id()));
        } else {
            Map<String, Object> identityProperties = new HashMap<String, Object>();
            identityProperties.put("type", TYPE_IDENTITY);
            identityProperties.put("identitytype", identityData.getIdentitytype().name());
            identityProperties.put("createtimedisplaystr", identityData.getCreatetimestr());
            identityProperties.put("createtimelocallongstr", identityData.getCreatetimelong());
            // One server timestamp feeds the create, online, first-present, last-present and
            // active fields, so a new identity sorts identically in each time-based view until
            // those fields change.
            Long l = GregorianCalendar.getInstance().getTimeInMillis();
            identityProperties.put("createtimeserverlongstr", l.toString());
            identityProperties.put("onlinets", l.toString());//首次在线时间
            identityProperties.put("ispresent", 1);// 首次
            identityProperties.put("firstpresentts", l.toString());//第一次在线时间
            identityProperties.put("lastpresentts", l.toString());//最后一次在线时间
            identityProperties.put("activets", l.toString());//输入活跃时间
            identityProperties.put("user_id", identityData.getUser_id());
            identityProperties.put("useridmd5", Md5Util.md5(identityData.getUser_id()));
            // Stored as a string so getDefaultByUserId and setDefaultIdentity can compare it as
            // text.
            identityProperties.put("isdefault", identityData.getIsdefault().toString());
            identityProperties.put("bigphotopath", identityData.getBigphotorespath());
            identityProperties.put("bigphotopathsmall", identityData.getBigphotorespathsmall());
            // getDocument creates the document under the derived id; it is persisted only when the
            // revision below saves.
            document = database.getDocument("identity:" + identityData.getIdentitytype().toString() + "_" + Md5Util.md5(identityData.getUser_id()));
            UnsavedRevision newRev = document.createRevision();
            newRev.setProperties(identityProperties);
            // The downcast relies on the identity type matching the runtime class: SOCIAL data
            // must be a CISocialIdentityData and BUSINESS data a CIBusinessIdentityData.
            switch (identityData.getIdentitytype()) {
                case SOCIAL:
                    CISocialIdentityData siData = (CISocialIdentityData) identityData;
                    identityProperties.put("nickname", siData.nickname);
                    identityProperties.put("woorman", siData.woorman);
                    identityProperties.put("interest", siData.interest);
                    identityProperties.put("slogan", siData.slogan);
                    break;
                case BUSINESS:
                    CIBusinessIdentityData biData = (CIBusinessIdentityData) identityData;
                    identityProperties.put("name", biData.name);
                    identityProperties.put("company", biData.company);
                    identityProperties.put("position", biData.position);
                    identityProperties.put("industry", biData.industry);
                    break;
            }
            identityProperties.put("geots", identityData.getCreatetimelong());
            identityProperties.put("geohash", 0.0);
            if (setAttach && identityData.getBigphotorespath() != null) {
                try {
                    Bitmap bitmap = BitmapUtils.decodeFile(identityData.getBigphotorespath().replace("file://", ""));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    newRev.setAttachment("bigphoto.jpg", "image/jpg", inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The small photo goes into a separate attachment, bigphoto_s.jpg, which
            // getBigPhotoSmall reads back.
            if (setAttach && identityData.getBigphotorespathsmall() != null) {
                try {
                    Bitmap bitmap = BitmapUtils.decodeFile(identityData.getBigphotorespathsmall().replace("file://", ""));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    newRev.setAttachment("bigphoto_s.jpg", "image/jpg", inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                try {
                    newRev.save();
                } catch (CouchbaseLiteException e) {
                    database.deleteLocalDocument(document.getId());
                    document = null;
                }
            } catch (Throwable e) {
            }
        }
        return document;
    }

    /**
     * Precondition: an identity of this user and type must already exist, because the document
     * found by getByUserIdAndType is used directly without a null check.
     */
    public static Document updateIdentity(Database database, CICommonIdentityData identityData) {//更新identity文档
        Document document = getByUserIdAndType(database, identityData.getUser_id(), identityData.getIdentitytype());
        Map newProperties = new HashMap();
        // All current properties, including the _id and _rev entries, are copied first so that
        // only the photo paths and type-specific fields below change.
        newProperties.putAll(document.getProperties());
        newProperties.put("bigphotopath", identityData.getBigphotorespath());
        newProperties.put("bigphotopathsmall", identityData.getBigphotorespathsmall());
        switch (identityData.getIdentitytype()) {
            case SOCIAL:
                CISocialIdentityData siData = (CISocialIdentityData) identityData;
                newProperties.put("nickname", siData.nickname);
                newProperties.put("woorman", siData.woorman);
                newProperties.put("interest", siData.interest);
                newProperties.put("slogan", siData.slogan);
                break;
            case BUSINESS:
                CIBusinessIdentityData biData = (CIBusinessIdentityData) identityData;
                newProperties.put("name", biData.name);
                newProperties.put("company", biData.company);
                newProperties.put("position", biData.position);
                newProperties.put("industry", biData.industry);
                break;
        }
        UnsavedRevision newRev = document.createRevision();
        newRev.setProperties(newProperties);

        // Unlike saveIdentity there is no flag here: any non-null path is decoded and attached
        // again, replacing the attachment with the same name.
        if (identityData.getBigphotorespath() != null) {
            try {
                Bitmap bitmap = BitmapUtils.decodeFile(identityData.getBigphotorespath().replace("file://", ""));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                newRev.setAttachment("bigphoto.jpg", "image/jpg", inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (identityData.getBigphotorespathsmall() != null) {
            try {
                Bitmap bitmap = BitmapUtils.decodeFile(identityData.getBigphotorespathsmall().replace("file://", ""));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                newRev.setAttachment("bigphoto_s.jpg", "image/jpg", inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            newRev.save();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // A failed save is printed and reported as null; the stored document stays at its
            // previous revision.
            document = null;
        }
        return document;
    }

    /**
     * Every identity of the user is rewritten: the one whose type matches gets isdefault "true"
     * and all others "false". For a user with SOCIAL and BUSINESS identities and type BUSINESS,
     * BUSINESS becomes "true", SOCIAL becomes "false", and the result is true.
     */
    public static Boolean setDefaultIdentity(Database database, String userId, CICommonIdentityData.IDENTITY_TYPE type) throws CouchbaseLiteException {//设置为缺省用户标识
        Boolean result = false;
        // A failure running the query propagates to the caller through the declared exception.
        QueryEnumerator rs = queryByUserId(database, userId).run();
        if (rs != null && rs.getCount() > 0) {
            while (rs.hasNext()) {
                Document identityDocument = rs.next().getDocument();
                Map newProperties = new HashMap();
                newProperties.putAll(identityDocument.getProperties());
                if (identityDocument.getProperty("identitytype").toString().equals(type.name())) {
                    newProperties.put("isdefault", "true");
                    try {
                        identityDocument.putProperties(newProperties);
                        // The result is true only if the matching identity was written; failures
                        // on the non-matching documents are printed but do not affect it.
                        result = true;
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                        result = false;
                    }
                } else {
                    newProperties.put("isdefault", "false");
                    try {
                        identityDocument.putProperties(newProperties);
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A user with no identities gets false and nothing is written.
            result = false;
        }
        return result;
    }


    public static Document updatePresence(Database database, String userId, Boolean isPresent, Long ts) {//修改在线状态
        // The lookup goes through the MD5 view, so userId here must be the MD5 of the user id;
        // with no matching identity the method returns null without writing.
        Document document = getDefaultByUserIdMd5(database, userId);
        if (document == null) {
            return null;
        }
        Map newProperties = new HashMap();
        newProperties.putAll(document.getProperties());
        // Unboxing requires a non-null isPresent, and ts must be non-null when it is true because
        // it is stored as lastpresentts.
        if (true == isPresent) {
            newProperties.put("ispresent", 1);// 首次
            // On coming online firstpresentts is reset from the stored local create time and
            // lastpresentts records ts.
            newProperties.put("firstpresentts", document.getProperty("createtimelocallongstr"));
            newProperties.put("lastpresentts", ts.toString());
        } else {
            newProperties.put("ispresent", 0);
            // On going offline ispresent becomes 0 and firstpresentts takes the previous
            // lastpresentts; ts is not used on this path.
            newProperties.put("firstpresentts", document.getProperty("lastpresentts"));
        }

        try {
            document.putProperties(newProperties);
        } catch (CouchbaseLiteException e) {
            // A failed write is only printed; the document is returned either way, so a non-null
            // result does not prove the change was saved.
            e.printStackTrace();
        }
        return document;
    }


    /**
     * Decodes the full-size attachment of the user's default identity; null comes back when the
     * user has no identity, the attachment is absent, or the stream read fails.
     */
    public static Bitmap getBigPhoto(Database database, String userId) throws CouchbaseLiteException {
        Bitmap bp = null;
        try {
            Document document = getDefaultByUserId(database, userId);
            if (document != null) {
                Attachment attachment = document.getCurrentRevision().getAttachment("bigphoto.jpg");
                if (attachment != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Setting inJustDecodeBounds to false makes decodeStream return the full
                    // bitmap rather than only its dimensions.
                    options.inJustDecodeBounds = false;
                    InputStream content = attachment.getContent();
                    bp = BitmapFactory.decodeStream(content, null, options);
                    content.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bp;
    }

    /**
     * Same as getBigPhoto but for the small bigphoto_s.jpg attachment that saveIdentity and
     * updateIdentity write.
     */
    public static Bitmap getBigPhotoSmall(Database database, String userId) throws CouchbaseLiteException {
        Bitmap bp = null;
        try {
            Document document = getDefaultByUserId(database, userId);
            if (document != null) {
                Attachment attachment = document.getCurrentRevision().getAttachment("bigphoto_s.jpg");
                if (attachment != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    InputStream content = attachment.getContent();
                    bp = BitmapFactory.decodeStream(content, null, options);
                    content.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bp;
    }


    /**
     * A user without an identity gets null. The document is then fetched again by an id rebuilt
     * from the default identity's type and the MD5 of userId.
     */
    public static Document updateOnlineTime(Database database, String userId) throws CouchbaseLiteException {
        Document document = getDefaultByUserId(database, userId);
        if (document == null) {
            return null;
        }
        document = database.getExistingDocument("identity:" + document.getProperty("identitytype").toString() + "_" + Md5Util.md5(userId));
        if (document == null) {
            return null;
        }
        Map newProperties = new HashMap();
        newProperties.putAll(document.getProperties());
        // onlinetsstr is a formatted copy for display; only the millisecond string onlinets feeds
        // queryByOnlineTs and listOfflineUserIds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T 'HH:mm:ss.SSS'Z'");
        Calendar calendar = GregorianCalendar.getInstance();
        Long ts = calendar.getTimeInMillis();
        String tss = simpleDateFormat.format(calendar.getTime());

        newProperties.put("onlinets", ts.toString());
        newProperties.put("onlinetsstr", tss);
        // A failed write is not caught here and propagates through the declared exception.
        document.putProperties(newProperties);
        return document;
    }

    /**
     * Reverse lookup from the stored MD5 to the plain user_id of that user's default identity;
     * null when no identity carries that MD5.
     */
    public static String getUserId(Database database, String userIdMd5) {
        Document document = getDefaultByUserIdMd5(database, userIdMd5);
        if (document == null) {
            return null;
        }
        return document.getProperty("user_id").toString();
    }

    /**
     * Returns document ids, not user ids, in newest-created order; because the underlying query is
     * capped at 50 rows, a showCount above 50 still yields at most 50 ids.
     */
    public static List<String> listIdentityIds(Database database, int showCount) {
        List<String> rs = new ArrayList<String>();
        try {
            // Passing null means no user is excluded, as long as this call is the one that
            // registers the view's map.
            QueryEnumerator identities = queryByCreateTime(database, null).run();

            int count = 0;
            while (identities.hasNext()) {
                // The check comes before reading the next row, so exactly min(showCount, rows
                // available) ids are added; a showCount of 0 returns an empty list.
                if (count >= showCount) {
                    break;
                }
                rs.add(identities.next().getDocument().getId());
                count++;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return rs;
    }

    // 得到排在前showCount个之后、超过24小时未在线的用户id
    public static List<String> listOfflineUserIds(Database database, int showCount) {
        List<String> rs = new ArrayList<String>();
        try {
            QueryEnumerator identities = queryByOnlineTs(database, null).run();
            int count = 0;
            while (identities.hasNext()) {
                Document d = identities.next().getDocument();

                // Rows are counted before the threshold test, so the first showCount
                // most-recently-online users are skipped. For example, with showCount 100 and 119
                // rows only rows 101 to 119 are checked.
                count++;
                if (count > showCount) {
                    // The current time is read anew for each row, and a user qualifies when more
                    // than 86,400,000 ms (24 hours) have passed since its onlinets.
                    Long l = GregorianCalendar.getInstance().getTimeInMillis();
                    Long onlinets = Long.valueOf(d.getProperty("onlinets").toString());
                    if (l - onlinets > 3600L * 24 * 1000) {
                        rs.add(d.getProperty("user_id").toString());
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return rs;
    }

    // 得到总数
    public static int countIdentities(Database database) {
        int count = 0;
        try {
            QueryEnumerator identities = queryByCreateTime(database, null).run();
            // The count covers only the rows the query returns, so the 50-row limit on
            // queryByCreateTime caps this value at 50.
            count = identities.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    // 删除用户
    public static boolean deleteIdentity(Database database, String userId) {
        // Deletes every identity document of the user, one per type; true is returned even when
        // none exist, and false only if the query or a delete throws.
        try {
            QueryEnumerator identities = queryByUserId(database, userId).run();
            while (identities.hasNext()) {
                // A failure partway stops the loop, so documents deleted earlier stay deleted
                // while later ones remain.
                identities.next().getDocument().delete();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
