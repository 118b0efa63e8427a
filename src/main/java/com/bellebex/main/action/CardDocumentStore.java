/*
 * Stores card posts as Couchbase Lite documents whose type property is "card", built from card
 * data and identity data with picture and avatar-thumbnail attachments, and queries them through
 * views keyed by local creation time, by user id plus time, or by document id. Each interaction is
 * kept on the card document itself as three pieces: a counter, a list of Gson-serialised action
 * JSON strings, and per-action checkit flags. Adding or removing an action copies the property
 * map, changes those pieces and writes the whole map back as a new revision. A view registers its
 * map function only the first time it has none in that database, so every later query on that view
 * name uses that first registration. Most methods catch CouchbaseLiteException, print it and
 * return null, false, 0 or a partial list. updateCardCounts throws it to the caller instead.
 */
package com.bellebex.main.action;

import android.content.Context;
import android.graphics.Bitmap;

import com.bellebex.main.Logger;
import com.bellebex.main.dataobject.CAAEnrollData;
import com.bellebex.main.dataobject.CAAFeeSupportData;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CAPCooperateData;
import com.bellebex.main.dataobject.CAPInvestData;
import com.bellebex.main.dataobject.CAPJoinData;
import com.bellebex.main.dataobject.CAPReportData;
import com.bellebex.main.dataobject.CAQAnswerData;
import com.bellebex.main.dataobject.CAQSameQuestionData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.util.BitmapUtils;
import com.bellebex.main.util.CommonActionDeserializer;
import com.bellebex.main.util.CommonActionSerializer;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.log.CoreLogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and takes the Database to work on, so the class holds no per-instance
 * state. View registrations live in each database, not here.
 */
public class CardDocumentStore {
    
    /**
     * Tag passed to Logger.log for the two consistency warnings this class writes: a card id
     * mismatch during creation and one while adding an action.
     */
    public final static String cardDocTag = "CardDoc";
    
    /**
     * Value of the type property that marks a card. Every map function here emits only documents
     * whose type equals it, and createCardDocument writes it on each new card.
     */
    private final static String cardDocType = "card";
    
    //新建动弹
    public final static String messageCardType = "card_message";
    //新建问答
    public final static String questionCardType = "card_question";
    //新建项目
    public final static String projectCardType = "card_project";
    //新建活动
    public final static String activityCardType = "card_activity";
    //转发
    public final static String shareCardType = "card_share";
    
    //根据创建时间建立索引
    private final static String cardsView = "cards";
    //根据用户id和创建时间建立索引
    private final static String cardsByUserIdView = "cards_by_userid";
    //根据card_id建立索引
    private final static String cardByCardIdView = "card_by_cardid";
    private final static String cardsByCardTypeView = "cards_by_cardtype";
    //根据时间查询其中的某几项
    private final static String cardsByTimeView = "cards_by_ts";
    //卡片是否被保存
    private final static String cardBySaveCheckitView = "card_by_savecheckit";
    //是否做过交互
    private final static String cardByInteractiveCheckitView = "card_by_interactivecheckit";
    
    //不为空，则只查询别人写的卡片
    public static Query queryCards(final Database db,final String excludeUserId) {
        // Each excluded user id has its own view. The map function is set only when the view has
        // none yet. Later calls on the same database reuse the registered one.
        View view = db.getView(excludeUserId == null ? cardsView : cardsView + "_" + excludeUserId);
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document,Emitter emitter) {
                    // Keeps only card documents. When excludeUserId is set, it also drops cards
                    // whose user_id equals that id. A card with no user_id is kept, because
                    // equals(null) is false.
                    if (cardDocType.equals(document.get("type"))
                            && (excludeUserId == null || 
                            (excludeUserId != null && !excludeUserId.equals(document.get("user_id")))
                            )) {
                        // The key is createtimelocallongstr parsed as a long, so rows sort
                        // numerically by local creation time, and the whole property map is the
                        // value. Every card must carry that property as whole-number text, or the
                        // map function throws while indexing.
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            };
            // Couchbase Lite rebuilds a view's index only when the version string given with the
            // map changes. This string must be bumped whenever the map body above is edited.
            view.setMap(map, "4");
        }

        Query query = view.createQuery();
        // Descending order puts the newest cards first.
        query.setDescending(true);
        // The query returns at most 119 rows. getAllCardIds applies its own count on top of this
        // cap, so it can never return more than 119 ids.
        query.setLimit(119);
        return query;
    }
    
    /**
     * Builds a query over one user's cards, newest first. Each card is emitted under a two-element
     * key [user_id, createtimelocallongstr], and the key range is bounded to that user's prefix.
     */
    public static Query queryCardsByUserId(final Database db,final String userid) {
        View view = db.getView(cardsByUserIdView);
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document,Emitter emitter) {
                    if (cardDocType.equals(document.get("type"))) {
                        //按照card被创建时的createtimelocallongstr排序
                        List<Object> keyList = new ArrayList<Object>();
                        keyList.add(document.get("user_id"));
                        // The time is emitted as the stored string, not parsed. Within one user,
                        // rows therefore follow the string collation of that text rather than
                        // numeric order.
                        keyList.add(document.get("createtimelocallongstr"));
                        emitter.emit(keyList, document);
                    }
                }
            };
            // Version of this map; change it together with the emitted key.
            view.setMap(map, "4");
        }

        Query query = view.createQuery();
        query.setDescending(true);
        // In descending order the start key must be the high end of the range. Under Couchbase
        // Lite view collation an object sorts after any string or number, so [userid, {}] lies
        // above every [userid, time] key.
        List<Object> startKeys = new ArrayList<Object>();
        startKeys.add(userid);
        startKeys.add(new HashMap<String,String>());
        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(userid);
        // The end key [userid] sorts below every two-element key that starts with userid, so the
        // range covers exactly that user's cards. Example: user u1 with keys [u1,"200"] and
        // [u1,"100"] gets both rows, "200" first, and no row of any other user.
        query.setStartKey(startKeys);
        query.setEndKey(endKeys);
        return query;
    }
    
    //按照document id来查询， 返回document。
    public static Query queryCardByCardId(final Database db,String cardid) {
        // Cards are indexed under their own _id. The lookup below therefore yields zero or one
        // row, and only when the document with that id has type card.
        View view = db.getView(cardByCardIdView);
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document,Emitter emitter) {
                    if (cardDocType.equals(document.get("type"))) {
                        emitter.emit(document.get("_id"), document);
                    }
                }
            };
            // Version of this view's map; change it together with the mapper above.
            view.setMap(map, "2");
        }

        Query query = view.createQuery();
        List<Object> keys = new ArrayList<Object>();
        keys.add(cardid);
        // setKeys limits the query to exactly the listed keys instead of a range. With a single
        // key, at most one row comes back.
        query.setKeys(keys);
        return query;
    }
    
    /**
     * Runs the id query and returns the first row's document. It returns null when the id matches
     * no card, when the document exists but is not of type card, or when the query fails.
     */
    public static Document getCardDocument(Database db,String cardid) {
        Document document = null;
        
        try {
            Query query = queryCardByCardId(db,cardid);
            QueryEnumerator result = query.run();
            // Only the first row is read; the exact-key query cannot yield more than one for a
            // given id.
            if (result.getCount()>0) {
                document = result.next().getDocument();
            }
        } catch (CouchbaseLiteException e) {
            // A failed query is only printed, so callers see the same null as for a missing card.
            e.printStackTrace();
        }
        
        return document;
    }
    
    //按照创建时间倒序查询
    public static Query queryCardsByTime(final Database db,String ts,int limit) {
        // This view name is shared with queryRecentCards at the same version "3". Whichever method
        // runs first in a database registers the map, and both map bodies are identical.
        View view = db.getView(cardsByTimeView);
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document,Emitter emitter) {
                    if (cardDocType.equals(document.get("type"))) {
                        // Same numeric time key as queryCards. A card whose createtimelocallongstr
                        // is not whole-number text makes indexing throw here too.
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            };
            view.setMap(map, "3");
        }
        Query query = view.createQuery();
        query.setDescending(true);
        // In descending order a null start key means the range begins at the newest card.
        query.setStartKey(null);
        // ts must parse as a long, or new Long throws NumberFormatException before the query is
        // built. Rows run from the newest down to that time. Example: keys 1200, 1100 and 900 with
        // ts "1000" yield 1200 then 1100.
        query.setEndKey(new Long(ts));
        // The limit caps the rows. Callers pass either their own count or the fixed value 4.
        query.setLimit(limit);
        return query;
    }
    
    
    /**
     * Collects the document ids of the newest cards down to time, at most count of them, in
     * newest-first order.
     */
    public static List<String> getCardIdsByTime(Database db,String time,int count) {
        List<String> cardIdList = new ArrayList<String>();
        try {
            Query query = queryCardsByTime(db,time,count);
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                
                // The document id serves as the card id. createCardDocument stores card_id only
                // when it equals the document id, so the two agree wherever card_id exists.
                Document document = row.getDocument();
                String cardId = document.getId();
                
                cardIdList.add(cardId);
            }
        } catch (CouchbaseLiteException e) {
            // On a query failure the ids gathered before it are returned, which may be none.
            e.printStackTrace();
        }
        
        return cardIdList;
    }
    
    //按照创建时间倒序查询
    public static Query queryRecentCards(final Database db, String ts, int limit) {
        // Same view, version, order and range as queryCardsByTime. For equal arguments the two
        // builders return equivalent queries.
        View view = db.getView(cardsByTimeView);
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document,Emitter emitter) {
                    if (cardDocType.equals(document.get("type"))) {
                        emitter.emit(Long.valueOf(document.get("createtimelocallongstr").toString()), document);
                    }
                }
            };
            view.setMap(map, "3");
        }
        Query query = view.createQuery();
        query.setDescending(true);
        query.setStartKey(null);
        // As in queryCardsByTime, ts must be whole-number text.
        query.setEndKey(new Long(ts));
        query.setLimit(limit);
        return query;
    }
    
    /**
     * Returns up to count card ids from queryRecentCards, newest first. It yields the same ids as
     * getCardIdsByTime for the same arguments.
     */
    public static List<String> getRecentCardIds(Database db, String time, int count) {
        List<String> cardIdList = new ArrayList<String>();
        try {
            Query query = queryRecentCards(db,time,count);
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                
                Document document = row.getDocument();
                String cardId = document.getId();
                
                cardIdList.add(cardId);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return cardIdList;
    }
    
    /**
     * Counts cards from the newest down to time, but the query is limited to 4 rows. The result is
     * therefore between 0 and 4, not a full count.
     */
    public static int countCardsByTime(Database db,String time) {
        int count = 0;
        try {
            Query query = queryCardsByTime(db,time,4);
            QueryEnumerator result = query.run();
            // getCount reports the rows the limited query returned.
            count = result.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // Stays 0 when the query fails.
        return count;
    }
    
    /**
     * Same as getRecentCardIds with the count fixed at 4: at most four ids, newest first.
     */
    public static List<String> listRecentCardIds(Database db, String time) {
        List<String> cardIdList = new ArrayList<String>();
        try {
            Query query = queryRecentCards(db,time,4);
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                
                Document document = row.getDocument();
                String cardId = document.getId();
                
                cardIdList.add(cardId);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return cardIdList;
    }
    
    /**
     * Same bounded count as countCardsByTime, through the equivalent recent-cards query; the
     * result is 0 to 4.
     */
    public static int countRecentCards(Database db, String time) {
        new ArrayList<String>();
        int count = 0;
        try {
            Query query = queryRecentCards(db,time,4);
            QueryEnumerator result = query.run();
            count = result.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Walks the user's cards newest first, in the string order of their stored times, and stops
     * after count ids.
     */
    public static List<String> getCardIdsByUserId(Database db,String userid,int count) {
        List<String> cardIdList = new ArrayList<String>();
        try {
            Query query = queryCardsByUserId(db,userid);
            QueryEnumerator result = query.run();
            // i is the number of ids added so far, counting from 1, so the break fires right after
            // the count-th add. Example: count 3 adds rows 1, 2 and 3 and stops. A count of 0 or
            // less still adds the first row before breaking.
            int i=1;
            // The QueryEnumerator is itself the iterator, so this loop consumes it once.
            for (Iterator<QueryRow> it = result; it.hasNext();) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                
                String cardId = document.getId();
                
                cardIdList.add(cardId);
                if (i>=count) {
                    break;
                }
                i++;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return cardIdList;
    }
    
    /**
     * Returns ids of cards from every user, newest first by numeric creation time. The result is
     * bounded both by count here and by the 119-row limit of queryCards.
     */
    public static List<String> getAllCardIds(Database db,int count) {
        List<String> cardIdList = new ArrayList<String>();
        try {
            Query query = queryCards(db,null);
            QueryEnumerator result = query.run();
            // Same counting as getCardIdsByUserId: at least one id is returned whenever there is a
            // row, even for a count below 1.
            int i=1;
            for (Iterator<QueryRow> it = result; it.hasNext();) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                
                String cardId = document.getId();
                
                cardIdList.add(cardId);
                if (i>=count) {
                    break;
                }
                i++;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return cardIdList;
    }
    
    /**
     * 创建卡片document，并设置部分属性
     */
    public static Document createCardDocument(final Database db,CCCommonCardData data,CICommonIdentityData identitydata) {
        // Builds the full property map first, then picks or creates the document, attaches
        // pictures and the avatar thumbnail to one revision, and saves it once. Returns the saved
        // document, or null when saving fails.
        Document document = null;
        
        Map<String,Object> properties = new HashMap<String,Object>();
        
        properties.put("type", cardDocType);
        //xxxstr的后缀表示存储的是字符串，xxxlong表示存储的是数值
        properties.put("cardtype", data.getCardtype());
        //显示的创建时间字符串 
        properties.put("createtimedisplaystr", data.getCreatetimestr());
        //本地创建时间毫秒值字符串
        properties.put("createtimelocallongstr", data.getCreatetimelong().toString());
        //服务器端创建时间毫秒值字符串
        properties.put("createtimeserverlongstr", "0");
        //创建时的身份id和用户id
        properties.put("identity_id", data.getIdentity_id());
        properties.put("user_id", data.getUser_id());
        // Stores Md5Util's hash of user_id next to the raw id.
        properties.put("useridmd5", Md5Util.md5(data.getUser_id()));
        
        properties.put("identitytype", data.getIdentity_type());
        // Only a BUSINESS identity is cast to CIBusinessIdentityData. Every other identity type is
        // cast to CISocialIdentityData, so a non-business identity must be that class, or a
        // ClassCastException leaves the method uncaught.
        if (identitydata.getIdentitytype()==CICommonIdentityData.IDENTITY_TYPE.BUSINESS) {
            CIBusinessIdentityData categorydata = (CIBusinessIdentityData) identitydata;
            properties.put("name", categorydata.getName());
            properties.put("company", categorydata.getCompany());
            properties.put("position", categorydata.getPosition());
            properties.put("industry", categorydata.getIndustry());
        } else {
            CISocialIdentityData categorydata = (CISocialIdentityData) identitydata;
            properties.put("nickname", categorydata.getNickname());
            properties.put("woorman", categorydata.getWoorman());
            properties.put("interest", categorydata.getInterest());
            properties.put("slogan", categorydata.getSlogan());
        }
        
        //赞和评论的数目
        properties.put("likenumber", data.getSupportnumber());
        properties.put("commentnumber", data.getCommentnumber());
        properties.put("savenumber", data.getSavenumber());
        // likecheckit and savecheckit are copied from the card data. The type-specific checkit
        // flags below always start false.
        properties.put("likecheckit", data.isLikecheckit());
        properties.put("savecheckit", data.isSavecheckit());
        properties.put("lati", data.getLati());
        properties.put("longi", data.getLongi());
        
        // A switch on a String compares with equals, so cardtype must match one of the four
        // constants exactly. shareCardType and any other value fall to default and get no
        // type-specific fields. A null cardtype throws NullPointerException here.
        switch (data.getCardtype()) {
        //新建动弹
        case messageCardType:
            //动弹正文
            CCMessageCardData detaildata = (CCMessageCardData) data;
            // Each case casts data to the subclass for its type, so the object's class must agree
            // with its cardtype string.
            properties.put("text", detaildata.getText());
            break;
        
        //新建问答正文
        case questionCardType:
            // Question counters start as the string "0" and samequestioncheckit as false. This
            // gives addActionToCard and removeActionFromCard the keys they parse for question
            // actions.
            CCQuestionCardData detaildata2 = (CCQuestionCardData) data;
            
            properties.put("text", detaildata2.getText());
            //暂无内容，留
            properties.put("samequestionnumber", Integer.toString(0));
            properties.put("answerquestionnumber", Integer.toString(0));
            properties.put("samequestioncheckit", false);
            break;
            
        //新建项目
        case projectCardType:
            // Project counters come from the data object. The four project checkit flags always
            // start false, whatever the data holds.
            CCProjectCardData detaildata3 = (CCProjectCardData) data;
            
            //项目属性
            properties.put("projectname", detaildata3.getProjectname());
            properties.put("industrycategory", detaildata3.getIndustrycategory());
            properties.put("text", detaildata3.getText());
            properties.put("desofteam", detaildata3.getDesofteam());
            properties.put("location", detaildata3.getLocation());
            properties.put("finishedinvestphase", detaildata3.getFinishedinvestphase());
            properties.put("investnumber", detaildata3.getInvestnumber());
            properties.put("reportnumber", detaildata3.getReportnumber());
            properties.put("cooperatenumber", detaildata3.getCooperatenumber());
            properties.put("joinnumber", detaildata3.getJoinnumber());
            properties.put("investcheckit", false);
            properties.put("reportcheckit", false);
            properties.put("cooperatecheckit", false);
            properties.put("joincheckit", false);
            break;
            
        //新建活动
        case activityCardType:
            // feesupportnumber and enrollnumber are stored through toString, so both must be
            // non-null. feesupportcheckit is not written here and first appears when an action or
            // setActionCheckit sets it.
            CCActivityCardData detaildata4 = (CCActivityCardData) data;
            
            //活动属性
            properties.put("activityname", detaildata4.getActivityname());
            properties.put("activitytime", detaildata4.getActivitytime());
            properties.put("location", detaildata4.getLocation());
            properties.put("desoffee", detaildata4.getDesoffee());
            properties.put("text", detaildata4.getText());
            properties.put("feesupportnumber", detaildata4.getFeesupportnumber().toString());
            properties.put("enrollnumber", detaildata4.getEnrollnumber().toString());
            properties.put("enrollcheckit", false);

            break;
            
        // Unknown types, including shares, keep only the common fields above and the picture
        // fields below.
        default:
            break;
        }
        

        //默认图片页的序号
        properties.put("defaultpicindex", data.getDefaultpicindex());
        //图片地址
        properties.put("picturespath", data.getPicturespath());
        //假设没有任何交互
        properties.put("interactivecheckit", false);
        
        // A preset card_id fetches the document with that id, otherwise Couchbase Lite generates a
        // new id. Either way, card_id is stored only with the same value as the document id.
        if (data.getCard_id()!=null) {
            //使用对象中的id
            document = db.getDocument(data.getCard_id());
            
            // When the returned document's id differs from the requested one, card_id is left out
            // and only a warning is logged; creation still goes on.
            if (data.getCard_id().equals(document.getId())) {  
                properties.put("card_id", document.getId());
            } else {
                Logger.log(cardDocTag, "卡片创建过程中，all中的id和i中的id不同！");
            }
            
        } else {
            //创建新document
            document = db.createDocument();
            
            //cardid保存document唯一id
            properties.put("card_id", document.getId());
        }
        // All properties and attachments go into one unsaved revision, so the card is written in a
        // single save.
        UnsavedRevision revision = document.createRevision();
        revision.setProperties(properties);
        
        // getPicturespath must be non-null. An empty list adds no picture attachments.
        if (data.getPicturespath().size()>0) {
            // pos follows each picture's place in the list and advances even when that picture
            // fails, so attachment names keep their list index. Example: with three paths and the
            // second unreadable, the attachments are cardimage0.jpg and cardimage2.jpg.
            int pos = 0;
            for (String thefullpath : data.getPicturespath()) {
                //保存卡片中的图片
                Bitmap bitmap;
                try {
                    bitmap =  BitmapUtils.decodeFile(thefullpath);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Re-encodes the decoded bitmap as JPEG at quality 100 in memory, then hands
                    // the bytes to the revision as a stream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(bos.toByteArray());    
                    revision.setAttachment("cardimage"+pos+".jpg", "image/jpg", inputStream);
                } catch (Exception e) {
                    // A picture that fails to decode or encode is skipped, and the card is still
                    // saved without it.
                    e.printStackTrace();
                }
                
                pos++;
            }
        }
        
        //保存大头像的缩略图，保存后，就不再随个人信息的更改而变化了。
        try {
            // The thumbnail is looked up by the identity's user id, not the card data's user_id.
            // Any failure here is printed and logged through CoreLogWriter, and the card is saved
            // without the avatar.
            Bitmap bigphotobitmap_s = IdentityStore.getBigPhotoSmall(db, identitydata.getUser_id());
            ByteArrayOutputStream bos_s = new ByteArrayOutputStream();
            bigphotobitmap_s.compress(Bitmap.CompressFormat.JPEG, 100, bos_s);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bos_s.toByteArray());
            revision.setAttachment("bigphoto_s.jpg", "image/jpg", inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            CoreLogWriter.logException(e);
        }
        
        // The outer catch takes any other Throwable raised while saving and also makes the method
        // return null.
        try {
            try {
                revision.save();
            } catch (CouchbaseLiteException e1) {
                //保存失败，则删除document
                db.deleteLocalDocument(document.getId());
                // After a failed save the method returns null, so callers treat the card as not
                // created.
                document = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            document = null;
        }
        
        // The returned document holds the saved revision, or is null on any save failure.
        return document;
    }
    
    /**
     * True when the action's identity user id equals the user id in MyApp.profileData. That
     * profile must be loaded, and the action must carry identity data with a non-null user id.
     */
    private static boolean isCurrentUserAction(CACommonActionData actiondata) {
        if (actiondata.getIdentityData().getUser_id().equals(MyApp.profileData.getUser_id())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 将交互动作添加到卡片document，更新对应的计数和列表
     * @param context
     * @param db
     * @param card_docid
     * @param actiondata
     * @param checklocal
     * @return 更新后的document，失败时为null
     */
    public synchronized static Document addActionToCard(Context context,Database db,String card_docid,CACommonActionData actiondata,boolean checklocal) {
        // Being synchronized on the class, this read-copy-write cannot overlap with
        // removeActionFromCard, isActionChecked or hasUserActed. setActionCheckit and
        // updateCardCounts are not synchronized and can run alongside it.
        Document document = null;
        
        // The card is found through the id view, so only documents of type card are updated. A
        // missing card returns null without touching anything.
        document = CardDocumentStore.getCardDocument(db, card_docid);
        if (document == null) {
            document = null;
        } else {
            //比较cardid
            if (!actiondata.getCard_docid().equals(document.getId())) {
                // A mismatch between the action's card id and the document id is only logged. The
                // action is still applied to the document found by card_docid.
                Logger.log(cardDocTag, "point: 两个卡片id不相同，不应该发生！");
            }
            
            CACommonActionData.ACTION_TYPE actionType = actiondata.getActiontype();
            
            // The serializer registered for CACommonActionData sets the JSON form of every list
            // entry. hasUserActed and removeActionFromCard read entries back with
            // CommonActionDeserializer, so the two must stay compatible.
            GsonBuilder gsonb = new GsonBuilder();
            CommonActionSerializer commonActionSerializer = 
                    new CommonActionSerializer();
            gsonb.registerTypeAdapter(CACommonActionData.class, commonActionSerializer);
            Gson gson = gsonb.create();
            
            try {
                Map<String,Object> properties = new HashMap<String,Object>();
                // The copied map includes the document's _id and _rev, so putProperties below
                // writes a new revision on top of the one just read. If another save landed in
                // between, it throws CouchbaseLiteException.
                properties.putAll(document.getProperties());
                
                // Every case follows one pattern: add 1 to the counter, append the action's JSON
                // to its list (creating the list when absent), and, when the current user acted,
                // set that action's checkit and, except for save, interactivecheckit.
                switch (actionType) {
                //点赞加1,加入列表
                case ACTION_LIKE:
                    // The counter may be stored as a number or as text, and toString then
                    // Integer.valueOf reads either. Example: "5" becomes the string "6". A missing
                    // counter key throws NullPointerException, which the catch below does not
                    // handle, so the action type must suit the card's type.
                    properties.put("likenumber", 
                            String.valueOf(Integer.valueOf(properties.get("likenumber").toString())+1));
                    List actionlist = null;
                    if (properties.get("likelist")!=null) {
                        actionlist = (List) properties.get("likelist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    // The cast requires the action object to be the subclass for its action type;
                    // a mismatch throws ClassCastException out of the method.
                    CASocialLikeData actualdata = (CASocialLikeData) actiondata;
                    actionlist.add(gson.toJson(actualdata));
                    properties.put("likelist", actionlist);
                    if (isCurrentUserAction(actualdata)) {
                        //在与用户相关的数据中置为已赞
                        properties.put("likecheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                // Saving sets savecheckit but leaves interactivecheckit unchanged.
                case ACTION_SAVE:
                    properties.put("savenumber", 
                            String.valueOf(Integer.valueOf(properties.get("savenumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("savelist")!=null) {
                        actionlist = (List) properties.get("savelist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CASocialFavoriteData actualfdata = (CASocialFavoriteData) actiondata;
                    actionlist.add(gson.toJson(actualfdata));
                    
                    properties.put("savelist", actionlist);
                    if (isCurrentUserAction(actualfdata)) {
                        properties.put("savecheckit", true);
                    }
                    break;
                    
                // hasUserActed matches comment entries by action_docid rather than user id, so
                // several comments from one user are told apart there. Each comment here still
                // raises commentnumber by 1.
                case ACTION_COMMENT:
                    properties.put("commentnumber", 
                            String.valueOf(Integer.valueOf(properties.get("commentnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("commentlist")!=null) {
                        actionlist = (List) properties.get("commentlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CASocialCommentData actualcdata = (CASocialCommentData) actiondata;
                    actionlist.add(gson.toJson(actualcdata));
                    
                    properties.put("commentlist", actionlist);
                    if (isCurrentUserAction(actualcdata)) {
                        properties.put("commentcheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                // samequestionnumber was created as the string "0" on question cards, so the first
                // such action here yields "1".
                case ACTION_SAMEQUESTION:
                    properties.put("samequestionnumber", 
                            String.valueOf(Integer.valueOf(properties.get("samequestionnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("samequestionlist")!=null) {
                        actionlist = (List) properties.get("samequestionlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAQSameQuestionData actualqdata = (CAQSameQuestionData) actiondata;
                    actionlist.add(gson.toJson(actualqdata));
                    
                    properties.put("samequestionlist", actionlist);
                    if (isCurrentUserAction(actualqdata)) {
                        properties.put("samequestioncheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                // answerquestionnumber exists only on question cards. Answers set answercheckit,
                // which isActionChecked does not read.
                case ACTION_ANSWER:
                    properties.put("answerquestionnumber", 
                            String.valueOf(Integer.valueOf(properties.get("answerquestionnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("answerquestionlist")!=null) {
                        actionlist = (List) properties.get("answerquestionlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAQAnswerData actualadata = (CAQAnswerData) actiondata;
                    actionlist.add(gson.toJson(actualadata));
                    
                    properties.put("answerquestionlist", actionlist);
                    if (isCurrentUserAction(actualadata)) {
                        properties.put("answercheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                // The invest, report, cooperate and join counters exist only on project cards,
                // where createCardDocument writes them.
                case ACTION_INVEST:
                    properties.put("investnumber", 
                            String.valueOf(Integer.valueOf(properties.get("investnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("investlist")!=null) {
                        actionlist = (List) properties.get("investlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAPInvestData actualidata = (CAPInvestData) actiondata;
                    actionlist.add(gson.toJson(actualidata));
                    
                    properties.put("investlist", actionlist);
                    if (isCurrentUserAction(actualidata)) {
                        properties.put("investcheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                case ACTION_REPORT:
                    properties.put("reportnumber", 
                            String.valueOf(Integer.valueOf(properties.get("reportnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("reportlist")!=null) {
                        actionlist = (List) properties.get("reportlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAPReportData actualrdata = (CAPReportData) actiondata;
                    actionlist.add(gson.toJson(actualrdata));
                    
                    properties.put("reportlist", actionlist);
                    if (isCurrentUserAction(actualrdata)) {
                        properties.put("reportcheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                case ACTION_COOPERATE:
                    properties.put("cooperatenumber", 
                            String.valueOf(Integer.valueOf(properties.get("cooperatenumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("cooperatelist")!=null) {
                        actionlist = (List) properties.get("cooperatelist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAPCooperateData actualcodata = (CAPCooperateData) actiondata;
                    actionlist.add(gson.toJson(actualcodata));
                    
                    properties.put("cooperatelist", actionlist);
                    if (isCurrentUserAction(actualcodata)) {
                        properties.put("cooperatecheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                case ACTION_JOIN:
                    properties.put("joinnumber", 
                            String.valueOf(Integer.valueOf(properties.get("joinnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("joinlist")!=null) {
                        actionlist = (List) properties.get("joinlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAPJoinData actualjdata = (CAPJoinData) actiondata;
                    actionlist.add(gson.toJson(actualjdata));
                    
                    properties.put("joinlist", actionlist);
                    if (isCurrentUserAction(actualjdata)) {
                        properties.put("joincheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                // feesupportnumber and enrollnumber exist only on activity cards, stored there as
                // strings.
                case ACTION_FEESUPPORT:
                    properties.put("feesupportnumber", 
                            String.valueOf(Integer.valueOf(properties.get("feesupportnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("feesupportlist")!=null) {
                        actionlist = (List) properties.get("feesupportlist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAAFeeSupportData actualfsdata = (CAAFeeSupportData) actiondata;
                    actionlist.add(gson.toJson(actualfsdata));
                    
                    properties.put("feesupportlist", actionlist);
                    if (isCurrentUserAction(actualfsdata)) {
                        properties.put("feesupportcheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;
                    
                case ACTION_ENROLL:
                    properties.put("enrollnumber", 
                            String.valueOf(Integer.valueOf(properties.get("enrollnumber").toString())+1));
                    
                    actionlist = null;
                    if (properties.get("enrolllist")!=null) {
                        actionlist = (List) properties.get("enrolllist");
                    } else {
                        //创建新的列表
                        actionlist = new ArrayList();
                    }
                    
                    CAAEnrollData actualedata = (CAAEnrollData) actiondata;
                    actionlist.add(gson.toJson(actualedata));
                    
                    properties.put("enrolllist", actionlist);
                    if (isCurrentUserAction(actualedata)) {
                        properties.put("enrollcheckit", true);
                        properties.put("interactivecheckit", true);
                    }
                    break;

                // Any other action type changes nothing, but the copied map is still written back
                // below.
                default:
                    break;
                }
                
                // Writes the whole modified map as one new revision. On CouchbaseLiteException the
                // method returns null.
                document.putProperties(properties);
                
            } catch (CouchbaseLiteException e) {
                //更新失败
                document = null;
                
                e.printStackTrace();
            }
            
        }
        
        return document;
    }
    
    /**
     * Answers from the separate checkit document that ActionCheckitStore keeps for this card, not
     * from the card document itself.
     */
    public synchronized static Boolean isActionChecked(Database db,String card_docid,CACommonActionData.ACTION_TYPE actiontype) {
        Boolean bln = false;
        
        //通过卡片document id，获取card交互checkit document
        Document cardDocument = ActionCheckitStore.getCheckitDocument(db, card_docid);
        // An absent checkit document leaves the result false.
        if (cardDocument == null) {
            
        } else {
            Map<String,Object> properties = new HashMap<String,Object>();
            properties.putAll(cardDocument.getProperties());
            // Only like, save, same-question, invest, report, cooperate, join and enroll are read
            // here. Comment, answer and fee-support fall to default and report false. Each flag
            // read must be present in the document, because equals is called on its value.
            switch (actiontype) {
            case ACTION_LIKE:
                // equals(true) compares with Boolean.TRUE, so only a stored boolean true matches;
                // a stored string "true" does not.
                if (properties.get("likecheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_SAVE:
                if (properties.get("savecheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_SAMEQUESTION:
                if (properties.get("samequestioncheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_INVEST:
                if (properties.get("investcheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_REPORT:
                if (properties.get("reportcheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_COOPERATE:
                if (properties.get("cooperatecheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_JOIN:
                if (properties.get("joincheckit").equals(true)) {
                    bln = true;
                }
                break;
                
            case ACTION_ENROLL:
                if (properties.get("enrollcheckit").equals(true)) {
                    bln = true;
                }
                break;

            default:
                break;
            }
        }
        
        return bln;
    }
    
    /**
     * 该方法注意： 判断此次action是否已添加过
     * @param db
     * @param card_docid
     * @param actiondata
     * @return 是否已交互
     */
    @Deprecated
    public synchronized static Boolean hasUserActed(Database db,String card_docid,CACommonActionData actiondata) {
        // Scans the stored JSON list for the action's type and returns true if any entry matches.
        // A missing card or missing list gives false.
        Boolean bln = false;
        
        Document document = CardDocumentStore.getCardDocument(db, card_docid);
        
        if (document == null) {
            //出错
            bln = false;
        } else {
            Map<String,Object> properties = new HashMap<String,Object>();
            CACommonActionData.ACTION_TYPE actionType = actiondata.getActiontype();
            
            properties.putAll(document.getProperties());
            
            CACommonActionData commondata;
            
            // CommonActionDeserializer turns each stored JSON string back into a
            // CACommonActionData, giving access to its identity data and action id.
            GsonBuilder gsonb = new GsonBuilder();  
            CommonActionDeserializer commonActionDeserializer = new CommonActionDeserializer();  
            gsonb.registerTypeAdapter(CACommonActionData.class, commonActionDeserializer);
            Gson gson = gsonb.create();  
            
            // Like, save, same-question, invest, report, cooperate, join and enroll match on the
            // acting user's id. Comment, answer and fee-support match on action_docid, the id of
            // that particular action.
            switch (actionType) {
            case ACTION_LIKE:
                List<String> likeActionsList = null;
                if (properties.get("likelist")!=null) {
                    likeActionsList = (List) properties.get("likelist");
                } else {
                    // No list means nothing has been recorded, so the switch exits with false.
                    break;
                }
                // The loop keeps scanning after a match; the result can only change from false to
                // true.
                for (String jsonData : likeActionsList) {
                    //json转换成对象
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                break;
                
            case ACTION_SAVE:
                List<String> saveActionsList = null;
                if (properties.get("savelist")!=null) {
                    saveActionsList = (List) properties.get("savelist");
                } else {
                    break;
                }
                for (String jsonData : saveActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_COMMENT:
                List<String> commentActionsList = null;
                if (properties.get("commentlist")!=null) {
                    commentActionsList = (List) properties.get("commentlist");
                } else {
                    break;
                }
                for (String jsonData : commentActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    // The stored entry's action_docid must be non-null here, since equals is
                    // called on it.
                    if (commondata.getAction_docid().equals(actiondata.getAction_docid())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_SAMEQUESTION:
                List<String> sqActionsList = null;
                if (properties.get("samequestionlist")!=null) {
                    sqActionsList = (List) properties.get("samequestionlist");
                } else {
                    break;
                }
                for (String jsonData : sqActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_ANSWER:
                List<String> aqActionsList = null;
                if (properties.get("answerquestionlist")!=null) {
                    aqActionsList = (List) properties.get("answerquestionlist");
                } else {
                    break;
                }
                for (String jsonData : aqActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getAction_docid().equals(actiondata.getAction_docid())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_INVEST:
                List<String> iActionsList = null;
                if (properties.get("investlist")!=null) {
                    iActionsList = (List) properties.get("investlist");
                } else {
                    break;
                }
                for (String jsonData : iActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_REPORT:
                List<String> rActionsList = null;
                if (properties.get("reportlist")!=null) {
                    rActionsList = (List) properties.get("reportlist");
                } else {
                    break;
                }
                for (String jsonData : rActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_COOPERATE:
                List<String> coActionsList = null;
                if (properties.get("cooperatelist")!=null) {
                    coActionsList = (List) properties.get("cooperatelist");
                } else {
                    break;
                }
                for (String jsonData : coActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_JOIN:
                List<String> jActionsList = null;
                if (properties.get("joinlist")!=null) {
                    jActionsList = (List) properties.get("joinlist");
                } else {
                    break;
                }
                for (String jsonData : jActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_FEESUPPORT:
                List<String> fsActionsList = null;
                if (properties.get("feesupportlist")!=null) {
                    fsActionsList = (List) properties.get("feesupportlist");
                } else {
                    break;
                }
                for (String jsonData : fsActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getAction_docid().equals(actiondata.getAction_docid())) {
                        bln = true;
                    }
                }
                
                break;
                
            case ACTION_ENROLL:
                List<String> eActionsList = null;
                if (properties.get("enrolllist")!=null) {
                    eActionsList = (List) properties.get("enrolllist");
                } else {
                    break;
                }
                for (String jsonData : eActionsList) {
                    commondata = gson.fromJson(jsonData, CACommonActionData.class); 
                    if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                        bln = true;
                    }
                }
                
                break;

            default:
                break;
            }
            
            
        }
        
        return bln;
    }
    
    /**
     * 从卡片document中移除当前用户的交互动作，更新对应的计数和列表
     */
    public synchronized static Document removeActionFromCard(Database db,String card_docid,CACommonActionData actiondata) {
        // Undoes one action on a card: lowers its counter by 1, removes the first list entry from
        // the same user, and clears that action's checkit flag.
        Document document = null;
        // The card must exist. A missing one makes putAll throw NullPointerException out of this
        // method, as only CouchbaseLiteException is caught.
        document = CardDocumentStore.getCardDocument(db, card_docid);
        CACommonActionData.ACTION_TYPE actionType = actiondata.getActiontype();
        
        GsonBuilder gsonb = new GsonBuilder();
        CommonActionDeserializer commonActionDeserializer = new CommonActionDeserializer();
        gsonb.registerTypeAdapter(CACommonActionData.class, commonActionDeserializer);
        Gson gson = gsonb.create();
        
        try {
            Map<String,Object> properties = new HashMap<String,Object>();
            properties.putAll(document.getProperties());
            
            Integer numberp = 0;
            CACommonActionData commondata;
            // Handles like, save, same-question, invest, report, cooperate, join and enroll.
            // Comment, answer and fee-support reach default, and the unchanged map is written
            // back.
            switch (actionType) {
            //点赞减一, 更新列表
            case ACTION_LIKE:
                // The counter is lowered whether or not a matching entry exists. Example:
                // likenumber "3" becomes "2" even if likelist holds nothing from this user, and
                // "0" becomes "-1".
                numberp = Integer.valueOf(properties.get("likenumber").toString());
                properties.put("likenumber", 
                        String.valueOf(numberp-1));
                
                List<String> actionlist = null;
                if (properties.get("likelist")!=null) {
                    actionlist = (List) properties.get("likelist");
                }
                
                if (actionlist!=null) {
                    // i stops at the first entry whose user id equals the action's. If none
                    // matches, i ends at the list size and nothing is removed. At most one entry
                    // goes per call.
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                // When the card had no list, the key is written back with a null value.
                properties.put("likelist", actionlist);
                // Only likecheckit is cleared; interactivecheckit keeps whatever value it had.
                properties.put("likecheckit", false);
                break;
                
            case ACTION_SAVE:
                numberp = Integer.valueOf(properties.get("savenumber").toString());
                properties.put("savenumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("savelist")!=null) {
                    actionlist = (List) properties.get("savelist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("savelist", actionlist);
                properties.put("savecheckit", false);
                break;
                
            case ACTION_SAMEQUESTION:
                numberp = Integer.valueOf(properties.get("samequestionnumber").toString());
                properties.put("samequestionnumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("samequestionlist")!=null) {
                    actionlist = (List) properties.get("samequestionlist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("samequestionlist", actionlist);
                properties.put("samequestioncheckit", false);
                break;
                
            // The project cases below repeat the like pattern on their own counter, list and flag.
            case ACTION_INVEST:
                numberp = Integer.valueOf(properties.get("investnumber").toString());
                properties.put("investnumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("investlist")!=null) {
                    actionlist = (List) properties.get("investlist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("investlist", actionlist);
                properties.put("investcheckit", false);
                break;
                
            case ACTION_REPORT:
                numberp = Integer.valueOf(properties.get("reportnumber").toString());
                properties.put("reportnumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("reportlist")!=null) {
                    actionlist = (List) properties.get("reportlist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("reportlist", actionlist);
                properties.put("reportcheckit", false);
                break;
                
            case ACTION_COOPERATE:
                numberp = Integer.valueOf(properties.get("cooperatenumber").toString());
                properties.put("cooperatenumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("cooperatelist")!=null) {
                    actionlist = (List) properties.get("cooperatelist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("cooperatelist", actionlist);
                properties.put("cooperatecheckit", false);
                break;
                
            case ACTION_JOIN:
                numberp = Integer.valueOf(properties.get("joinnumber").toString());
                properties.put("joinnumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("joinlist")!=null) {
                    actionlist = (List) properties.get("joinlist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("joinlist", actionlist);
                properties.put("joincheckit", false);
                break;
                
            // Enroll repeats the same pattern on enrollnumber, enrolllist and enrollcheckit.
            case ACTION_ENROLL:
                numberp = Integer.valueOf(properties.get("enrollnumber").toString());
                properties.put("enrollnumber", 
                        String.valueOf(numberp-1));
                
                actionlist = null;
                if (properties.get("enrolllist")!=null) {
                    actionlist = (List) properties.get("enrolllist");
                }
                
                if (actionlist!=null) {
                    int i=0;
                    for (i=0; i < actionlist.size(); i++) {
                        commondata = gson.fromJson(actionlist.get(i), CACommonActionData.class);
                        if (commondata.getIdentityData().getUser_id().equals(actiondata.getIdentityData().getUser_id())) {
                            break;
                        }
                    }
                    if (i < actionlist.size()) {
                        actionlist.remove(i);
                    }
                }
                
                properties.put("enrolllist", actionlist);
                properties.put("enrollcheckit", false);
                break;

            default:
                break;
            }
            
            // Writes the result as a new revision. On CouchbaseLiteException the method returns
            // null.
            document.putProperties(properties);
            
        } catch (CouchbaseLiteException e) {
            //更新失败
            document = null;
            
            e.printStackTrace();
        }
        
        return document;
    }
    
    /**
     * Sets or clears one checkit flag on the card named by the action's card_docid, leaving
     * counters, lists and interactivecheckit alone. Returns true only when the write succeeded.
     */
    public static boolean setActionCheckit(Database db,CACommonActionData actiondata,boolean checkit) {
        boolean bln = false;
        try {
        Document document = CardDocumentStore.getCardDocument(db, actiondata.getCard_docid());
        if (document!=null) {
            Map<String,Object> properties = new HashMap<String,Object>();
            properties.putAll(document.getProperties());
            
            CACommonActionData.ACTION_TYPE type = actiondata.getActiontype();
            // Every one of the eleven action types has a flag here, including comment, answer and
            // fee-support, which removeActionFromCard and isActionChecked skip.
            switch (type) {
            case ACTION_LIKE:
                properties.put("likecheckit", checkit);
                break;
            case ACTION_SAVE:
                properties.put("savecheckit", checkit);
                break;
            case ACTION_COMMENT:
                properties.put("commentcheckit", checkit);
                break;
            case ACTION_SAMEQUESTION:
                properties.put("samequestioncheckit", checkit);
                break;
            case ACTION_ANSWER:
                properties.put("answercheckit", checkit);
                break;
            case ACTION_INVEST:
                properties.put("investcheckit", checkit);
                break;
            case ACTION_REPORT:
                properties.put("reportcheckit", checkit);
                break;
            case ACTION_COOPERATE:
                properties.put("cooperatecheckit", checkit);
                break;
            case ACTION_JOIN:
                properties.put("joincheckit", checkit);
                break;
            case ACTION_FEESUPPORT:
                properties.put("feesupportcheckit", checkit);
                break;
            case ACTION_ENROLL:
                properties.put("enrollcheckit", checkit);
                break;
                
            default:
                break;
            }
            
            // The map is saved even for an unmatched type, and bln then becomes true although no
            // flag changed.
            document.putProperties(properties);
            bln = true;
        }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return bln;
    }
    
    /**
     * Replaces the stored counters with those in cardData while keeping lists and checkit flags.
     * Returns false when the document is absent or its cardtype differs, and lets
     * CouchbaseLiteException reach the caller.
     */
    public static boolean updateCardCounts(Database db,String card_docid,CCCommonCardData cardData) throws CouchbaseLiteException {
        boolean bln = false;
        // getExistingDocument returns null for an unknown id instead of creating a document.
        // Unlike getCardDocument, it does not check that the type is card.
        Document document = db.getExistingDocument(card_docid);
        
        if (document != null) {
            String cardtype = cardData.getCardtype();
            // The stored cardtype must be present. Matching it against cardData keeps the casts
            // below consistent with the document.
            if (cardtype.equals(document.getProperty("cardtype").toString())) {
                Map<String,Object> properties = new HashMap<String,Object>();
                properties.putAll(document.getProperties());
                
                // The shared counters are stored as the data object returns them, while the
                // activity counters below go through toString.
                properties.put("likenumber", cardData.getSupportnumber());
                properties.put("commentnumber", cardData.getCommentnumber());
                properties.put("savenumber", cardData.getSavenumber());
    
                CCProjectCardData detaildata;
                CCActivityCardData detaildata2;
                CCQuestionCardData detaildata3;
                
                // The type string is first mapped to a number: 0 message, 1 question, 2 project, 3
                // activity, -1 anything else. Cases 0 and -1 update only the three shared counters
                // above.
                int cardtypenum = -1;
                switch (cardtype) {
                case CardDocumentStore.messageCardType:
                    cardtypenum = 0;
                    break;
                case CardDocumentStore.questionCardType:
                    cardtypenum = 1;
                    break;
                case CardDocumentStore.projectCardType:
                    cardtypenum = 2;
                    break;
                case CardDocumentStore.activityCardType:
                    cardtypenum = 3;
                    break;
    
                default:
                    break;
                }
                switch (cardtypenum) {
                case 1:
                    detaildata3 = (CCQuestionCardData) cardData;
                    
                    properties.put("samequestionnumber", detaildata3.getSamequestionnumber());
                    properties.put("answerquestionnumber", detaildata3.getAnswerquestionnumber());
                    break;
                    
                case 2:
                    detaildata = (CCProjectCardData) cardData;
                    
                    properties.put("investnumber", detaildata.getInvestnumber());
                    properties.put("reportnumber", detaildata.getReportnumber());
                    properties.put("cooperatenumber", detaildata.getCooperatenumber());
                    properties.put("joinnumber", detaildata.getJoinnumber());
                    break;
               
                case 3:
                    detaildata2 = (CCActivityCardData) cardData;
                    
                    // Both activity counters must be non-null for toString.
                    properties.put("feesupportnumber", detaildata2.getFeesupportnumber().toString());
                    properties.put("enrollnumber", detaildata2.getEnrollnumber().toString());
                    break;
                    
                default: break;
                }
                
                document.putProperties(properties);
                bln = true;
            }
        }

        return bln;
    }

    /**
     * Returns true when no card with that id remains, including when none existed. Returns false
     * only when delete throws.
     */
    public static boolean deleteCardDocument(Database db,String card_docid) {
        boolean bln = false;

        try {
            Document document = db.getExistingDocument(card_docid);
            if (document != null) {
                // Only an existing document is deleted; an unknown id creates nothing.
                document.delete();
            }
            bln = true;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        
        return bln;
    }

}
