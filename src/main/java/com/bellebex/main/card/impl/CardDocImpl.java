/*
 * Turns Couchbase Lite card documents into message, question, project and activity card objects,
 * and writes new cards into two local databases. init must run first, because it fills the two
 * database fields that getCard, refreshCard and the action lookups read. getCard finds a card in
 * iHelloDb and passes it to a type-specific builder. That builder copies the card's fields,
 * Base64-encodes its image files and decodes counters and action lists stored as JSON strings on
 * the card document itself. The get*Card(db, id) methods instead take picture names from the
 * card's attachments, count and list separate action documents in allHelloDb, and read the current
 * user's flags from a checkit document. refreshCard stores a new card in iHelloDb under the user's
 * default identity, then stores a second copy carrying the new id in allHelloDb.
 */
package com.bellebex.main.card.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellebex.main.Logger;
import com.bellebex.main.action.ActionCheckitStore;
import com.bellebex.main.action.CardActionStore;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.action.IdentityStore;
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
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.util.CommonActionDeserializer;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.util.Base64;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Card实现类
 */
public class CardDocImpl extends BaseService implements CardService {

    /**
     * Log tag that refreshCard passes to Logger.log when the iHelloDb write yields no document id.
     */
    private static final String TAG = "CardDocImpl";

    private IdentityDoc cardStore;
    /**
     * Set by init. getCard queries it for cards, and refreshCard both resolves the user's default
     * identity and writes the first card copy here.
     */
    private Database iHelloDb;
    /**
     * Set by init. fillActionCounts and fillTypeActions always count and list action documents
     * here, whatever database the get*Card caller passed, and refreshCard writes the second card
     * copy here.
     */
    private Database allHelloDb;

    /**
     * Fetches both databases from the CouchbaseManager singleton for this context. Until this runs
     * the two fields are null, so it must come before getCard, refreshCard and every get*Card
     * call, because those reach iHelloDb or allHelloDb through the fields rather than through an
     * argument.
     */
    @Override
    public void init(Context context) {
        iHelloDb = CouchbaseManager.getInstance(context).getiHello();
        allHelloDb = CouchbaseManager.getInstance(context).getAllHello();
    }

    /**
     * Looks up a card by id in iHelloDb and builds the subclass that matches its cardtype
     * property. The result is null when the query finds zero rows or more than one, when no
     * builder branch handles the type, when the builder cannot find the document again, or when
     * the query throws CouchbaseLiteException. For example, a document with cardtype
     * "card_question" maps to index 1 and so to buildQuestionCard.
     */
    @Override
    public CCCommonCardData getCard(String cardid) {
        CCCommonCardData cardData = null;
        try {
            // run() executes the query built by CardDocumentStore. Only an enumerator with exactly
            // one row is used, so two rows for one id are treated like no match at all.
            QueryEnumerator enumerator = CardDocumentStore.queryCardByCardId(iHelloDb, cardid).run();
            if(enumerator != null && enumerator.getCount() == 1){
                Document document = enumerator.getRow(0).getDocument();
                // The builders refetch by the stored document id rather than by the caller's
                // argument, so the card they read is the one this query matched.
                String currentCardId = document.getId();
                // The matched document must carry a cardtype property, because its text selects
                // the index below; a string outside the listed cases leaves the index at -1.
                String cardtype = document.getProperty("cardtype").toString();
                // -1 marks an unrecognised type, so the second switch falls through to its default
                // and cardData stays null.
                int cardTypeIndex = -1;
                switch (cardtype){
                    case "card_message":
                        cardTypeIndex = 0;
                        break;
                    case "card_question":
                        cardTypeIndex = 1;
                        break;
                    case "card_project":
                        cardTypeIndex = 2;
                        break;
                    case "card_activity":
                        cardTypeIndex = 3;
                        break;
                    case "card_share":
                        cardTypeIndex = 4;
                        break;
                }
                // Keeps the string matching apart from the builder calls. Each builder re-reads
                // the document from iHelloDb by id before filling the object.
                switch (cardTypeIndex){
                    case 0:
                        cardData = buildMessageCard(iHelloDb, currentCardId);
                        break;
                    case 1:
                        cardData = buildQuestionCard(iHelloDb, currentCardId);
                        break;
                    case 2:
                        cardData = buildProjectCard(iHelloDb, currentCardId);
                        break;
                    case 3:
                        cardData = buildActivityCard(iHelloDb, currentCardId);
                        break;
                    case 4:

                        break;
                    default:

                        break;
                }
            }
        } catch (CouchbaseLiteException e) {
            // Only CouchbaseLiteException from running the query is caught here; after it the
            // method returns null.
            e.printStackTrace();
        }
        return cardData;
    }

    //new messagecard
    private CCMessageCardData buildMessageCard(Database db, String cardid){
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        CCMessageCardData messageCardData = new CCMessageCardData();
        messageCardData.setCard_id(cardid);

        if(currentCardDoc != null){
            // Set first because fillTypeCounts, the last step, reads it back to decide which
            // type-specific data to load.
            messageCardData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            messageCardData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            encodePictures(messageCardData, currentCardDoc);
            //createtime
            fillCreateTime(messageCardData, currentCardDoc);
            //identity
            fillIdentity(messageCardData, currentCardDoc);
            //counters and commentlist
            fillCountsAndComments(messageCardData, currentCardDoc);
            //typelist
            fillTypeCounts(messageCardData, currentCardDoc);
        }else{
            // Replaces the pre-filled object, so callers see a missing document as a null result.
            messageCardData = null;
        }

        return messageCardData;
    }

    //new questioncard
    private CCQuestionCardData buildQuestionCard(Database db, String cardid){
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        CCQuestionCardData questionCardData = new CCQuestionCardData();
        questionCardData.setCard_id(cardid);

        if(currentCardDoc != null){
            // When this value is card_question, fillTypeCounts casts the object to
            // CCQuestionCardData, which matches the instance created above.
            questionCardData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            questionCardData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            encodePictures(questionCardData, currentCardDoc);
            //createtime
            fillCreateTime(questionCardData, currentCardDoc);
            //identity
            fillIdentity(questionCardData, currentCardDoc);
            //counters and commentlist
            fillCountsAndComments(questionCardData, currentCardDoc);
            //typelist
            fillTypeCounts(questionCardData, currentCardDoc);
        }else{
            questionCardData = null;
        }
        return questionCardData;
    }

    //new projectcard
    private CCProjectCardData buildProjectCard(Database db, String cardid){
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        CCProjectCardData projectCardData = new CCProjectCardData();
        projectCardData.setCard_id(cardid);

        if(currentCardDoc != null){
            // Read before fillTypeCounts, which relies on card_project to cast to
            // CCProjectCardData and load the invest, report, cooperate and join data.
            projectCardData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            projectCardData.setProjectname(currentCardDoc.getProperty("projectname").toString());
            projectCardData.setIndustrycategory(currentCardDoc.getProperty("industrycategory").toString());
            projectCardData.setText(currentCardDoc.getProperty("text").toString());
            projectCardData.setDesofteam(currentCardDoc.getProperty("desofteam").toString());
            projectCardData.setLocation(currentCardDoc.getProperty("location").toString());
            projectCardData.setFinishedinvestphase(currentCardDoc.getProperty("finishedinvestphase").toString());
            //picture
            encodePictures(projectCardData, currentCardDoc);
            //createtime
            fillCreateTime(projectCardData, currentCardDoc);
            //identity
            fillIdentity(projectCardData, currentCardDoc);
            //counters and commentlist
            fillCountsAndComments(projectCardData, currentCardDoc);
            //typelist
            fillTypeCounts(projectCardData, currentCardDoc);
        }else{
            projectCardData = null;
        }

        return projectCardData;
    }

    //new actitvitycard
    private CCActivityCardData buildActivityCard(Database db, String cardid){
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        CCActivityCardData activityCardData = new CCActivityCardData();
        activityCardData.setCard_id(cardid);

        if(currentCardDoc != null){
            // For card_activity, fillTypeCounts casts to CCActivityCardData, the class created
            // above.
            activityCardData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            activityCardData.setActivityname(currentCardDoc.getProperty("activityname").toString());
            activityCardData.setActivitytime(currentCardDoc.getProperty("activitytime").toString());
            activityCardData.setLocation(currentCardDoc.getProperty("location").toString());
            activityCardData.setDesoffee(currentCardDoc.getProperty("desoffee").toString());
            activityCardData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            encodePictures(activityCardData, currentCardDoc);
            //createtime
            fillCreateTime(activityCardData, currentCardDoc);
            //identity
            fillIdentity(activityCardData, currentCardDoc);
            //counters and commentlist
            fillCountsAndComments(activityCardData, currentCardDoc);
            //typelist
            fillTypeCounts(activityCardData, currentCardDoc);
        }else{
            activityCardData = null;
        }

        return activityCardData;
    }

    //encode picturespath as pictures str. for common
    private void encodePictures(CCCommonCardData commonData, Document cardDoc){
        // The property's text must parse as an int. A stored 2 gives "2" and then 2, while text
        // such as "2.0" makes Integer.valueOf throw NumberFormatException.
        commonData.setDefaultpicindex(Integer.valueOf(cardDoc.getProperty("defaultpicindex").toString()));
        // picturespath must be a JSON array of strings on the document. The cast relies on the
        // document returning it as an ArrayList, and the getter on the next line reads it back as
        // the list to iterate.
        commonData.setPicturespath((ArrayList<String>) cardDoc.getProperty("picturespath"));
        List<String> picPath = commonData.getPicturespath();
        ArrayList<String> picStr = new ArrayList<>();
        for (String eachPicPath : picPath){
            // Each entry is used as a local file path that this process must be able to read.
            Bitmap tmp = BitmapFactory.decodeFile(eachPicPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compressing into an in-memory stream produces the JPEG bytes that are Base64-encoded
            // next.
            tmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String returnStr = Base64.encodeToString(b, 0);
            picStr.add(returnStr);
            // recycle releases the bitmap's pixel memory once its bytes have been captured, so
            // only one decoded picture is held at a time.
            tmp.recycle();
        }
        commonData.setPicturesstr(picStr);
    }

    //counters and commentlist
    private synchronized void fillCountsAndComments(CCCommonCardData commonData, Document cardDoc){
        // A present counter is parsed from its text, e.g. a stored 7 becomes "7" and then 7; only
        // a missing property falls back to 0.
        if(cardDoc.getProperty("savenumber") == null){
            commonData.setSavenumber(0);
        }else {
            commonData.setSavenumber(Integer.valueOf(cardDoc.getProperty("savenumber").toString()));
        }
        if(cardDoc.getProperty("commentnumber") == null){
            commonData.setCommentnumber(0);
        }else {
            commonData.setCommentnumber(Integer.valueOf(cardDoc.getProperty("commentnumber").toString()));
        }
        if(cardDoc.getProperty("likenumber") == null){
            commonData.setSupportnumber(0);
        }else {
            commonData.setSupportnumber(Integer.valueOf(cardDoc.getProperty("likenumber").toString()));
        }

        // Registering the deserializer for the base class lets Gson pick the concrete action
        // subtype from each JSON string. A new Gson is built on every call.
        GsonBuilder gsonTmp = new GsonBuilder();
        gsonTmp.registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer());
        Gson gsonForHere = gsonTmp.create();
        ArrayList<CASocialCommentData> finalCommentList = new ArrayList<>();
        List<String> commentStrList = (List<String>) cardDoc.getProperty("commentlist");
        if(commentStrList != null){
            for(String eachComment : commentStrList){
                CACommonActionData eachActionTmp = gsonForHere.fromJson(eachComment, CACommonActionData.class);
                // The cast needs the deserializer to have produced a CASocialCommentData; any
                // other subtype throws ClassCastException.
                CASocialCommentData eachCommentTmp = (CASocialCommentData) eachActionTmp;
                // Each commenter's identity gets its big photo inlined as Base64 text, so every
                // comment identity must carry a readable bigphotorespath.
                eachCommentTmp.setIdentityData(encodeBigPhoto(eachCommentTmp.getIdentityData()));
                finalCommentList.add(eachCommentTmp);
            }
            commonData.setCommentList(finalCommentList);
        }else {
            // An absent commentlist gives a null list, while an empty stored array gives an empty
            // list, so callers must handle both.
            commonData.setCommentList(null);
        }
    }

    //encode identity
    private CICommonIdentityData encodeBigPhoto(CICommonIdentityData identityData){
        Bitmap tmp = BitmapFactory.decodeFile(identityData.getBigphotorespath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        tmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String returnStr = Base64.encodeToString(b, 0);
        identityData.setBigphotostr(returnStr);
        return identityData;
    }

    //TypeCardAction Counts
    private void fillTypeCounts(CCCommonCardData commonData, Document cardDoc){
        // One Gson instance serves every list decoded in this call.
        GsonBuilder gsonTmp = new GsonBuilder();
        gsonTmp.registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer());
        Gson gsonForHere = gsonTmp.create();

        // A switch on a String needs a non-null value, so the builders set cardtype before calling
        // this.
        switch (commonData.getCardtype()){
            case "card_project":
                // The cast matches because buildProjectCard created a CCProjectCardData before
                // setting this cardtype.
                CCProjectCardData projectData = (CCProjectCardData)commonData;
                //CACommonActionData
                projectData.setInvestnumber(Integer.valueOf(cardDoc.getProperty("investnumber").toString()));
                projectData.setReportnumber(Integer.valueOf(cardDoc.getProperty("reportnumber").toString()));
                projectData.setCooperatenumber(Integer.valueOf(cardDoc.getProperty("cooperatenumber").toString()));
                projectData.setJoinnumber(Integer.valueOf(cardDoc.getProperty("joinnumber").toString()));

                /*
                * CA_P_Invest
                * */
                ArrayList<CAPInvestData> finalInvestList = new ArrayList<>();
                // Each invest entry is a JSON string. Decoding it, casting to CAPInvestData and
                // inlining the actor's big photo follow the same pattern as the comment list.
                List<String> investStrList = (List<String>) cardDoc.getProperty("investlist");
                if(investStrList != null){
                    for(String eachInvest : investStrList){
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachInvest, CACommonActionData.class);
                        CAPInvestData eachInvestTmp = (CAPInvestData)eachActionTmp;
                        eachInvestTmp.setIdentityData(encodeBigPhoto(eachInvestTmp.getIdentityData()));
                        finalInvestList.add(eachInvestTmp);
                    }
                    projectData.setInvestlist(finalInvestList);
                }else{
                    projectData.setInvestlist(null);
                }

                /*
                * CA_P_Report
                * */
                ArrayList<CAPReportData> finalReportList = new ArrayList<>();
                // Same pattern for reports; an absent reportlist leaves the field null rather than
                // empty.
                List<String> reportStrList = (List<String>) cardDoc.getProperty("reportlist");
                if(reportStrList != null) {
                    for (String eachReport : reportStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachReport, CACommonActionData.class);
                        CAPReportData eachReportTmp = (CAPReportData) eachActionTmp;
                        eachReportTmp.setIdentityData(encodeBigPhoto(eachReportTmp.getIdentityData()));
                        finalReportList.add(eachReportTmp);
                    }
                    projectData.setReportlist(finalReportList);
                }else {
                    projectData.setReportlist(null);
                }

                /*
                * CA_P_Cooperate
                * */
                ArrayList<CAPCooperateData> finalCooperateList = new ArrayList<>();
                // Cooperate entries must decode to CAPCooperateData, or the cast throws.
                List<String> cooperateStrList = (List<String>) cardDoc.getProperty("cooperatelist");
                if(cooperateStrList != null) {
                    for (String eachCooperate : cooperateStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachCooperate, CACommonActionData.class);
                        CAPCooperateData eachCooperateTmp = (CAPCooperateData) eachActionTmp;
                        eachCooperateTmp.setIdentityData(encodeBigPhoto(eachCooperateTmp.getIdentityData()));
                        finalCooperateList.add(eachCooperateTmp);
                    }
                    projectData.setCooperatelist(finalCooperateList);
                }else {
                    projectData.setCooperatelist(null);
                }

                /*
                * CA_P_Join
                * */
                ArrayList<CAPJoinData> finalJoinList = new ArrayList<>();
                // Join entries go through the same decode, cast and photo steps.
                List<String> joinStrList = (List<String>) cardDoc.getProperty("joinlist");
                if(joinStrList != null) {
                    for (String eachJoin : joinStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachJoin, CACommonActionData.class);
                        CAPJoinData eachJoinTmp = (CAPJoinData) eachActionTmp;
                        eachJoinTmp.setIdentityData(encodeBigPhoto(eachJoinTmp.getIdentityData()));
                        finalJoinList.add(eachJoinTmp);
                    }
                    projectData.setJoinlist(finalJoinList);
                }else {
                    projectData.setJoinlist(null);
                }
                break;
            // Activity cards need feesupportnumber and enrollnumber on the document; both are
            // parsed from their text.
            case "card_activity":
                CCActivityCardData activityData = (CCActivityCardData)commonData;
                activityData.setFeesupportnumber(Integer.valueOf(cardDoc.getProperty("feesupportnumber").toString()));
                activityData.setEnrollnumber(Integer.valueOf(cardDoc.getProperty("enrollnumber").toString()));

                /*
                * CA_A_FeeSupport
                * */
                ArrayList<CAAFeeSupportData> finalFeeSupportList = new ArrayList<>();
                // Fee-support entries decode to CAAFeeSupportData and get the actor's big photo
                // inlined.
                List<String> feeSupportStrList = (List<String>) cardDoc.getProperty("feesupportlist");
                if(feeSupportStrList != null) {
                    for (String eachFeeSupport : feeSupportStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachFeeSupport, CACommonActionData.class);
                        CAAFeeSupportData eachFeeSupportTmp = (CAAFeeSupportData) eachActionTmp;
                        eachFeeSupportTmp.setIdentityData(encodeBigPhoto(eachFeeSupportTmp.getIdentityData()));
                        finalFeeSupportList.add(eachFeeSupportTmp);
                    }
                    activityData.setFeesupportlist(finalFeeSupportList);
                }else{
                    activityData.setFeesupportlist(null);
                }

                /*
                * CA_A_Enroll
                * */
                ArrayList<CAAEnrollData> finalEnrollList = new ArrayList<>();
                // Enroll entries decode to CAAEnrollData; an absent enrolllist leaves the list
                // null.
                List<String> enrollStrList = (List<String>) cardDoc.getProperty("enrolllist");
                if(enrollStrList != null) {
                    for (String eachEnroll : enrollStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachEnroll, CACommonActionData.class);
                        CAAEnrollData eachEnrollTmp = (CAAEnrollData) eachActionTmp;
                        eachEnrollTmp.setIdentityData(encodeBigPhoto(eachEnrollTmp.getIdentityData()));
                        finalEnrollList.add(eachEnrollTmp);
                    }
                    activityData.setEnrolllist(finalEnrollList);
                }else{
                    activityData.setEnrolllist(null);
                }
                break;
            // Question cards read samequestionnumber and answerquestionnumber, then the two lists
            // below.
            case "card_question":
                CCQuestionCardData questionData = (CCQuestionCardData)commonData;
                //CACommonActionData
                questionData.setSamequestionnumber(Integer.valueOf(cardDoc.getProperty("samequestionnumber").toString()));
                questionData.setAnswerquestionnumber(Integer.valueOf(cardDoc.getProperty("answerquestionnumber").toString()));

                /*
                * CA_Q_SameQuestion
                * */
                ArrayList<CAQSameQuestionData> finalSameQuestionList = new ArrayList<>();
                // Same-question entries must decode to CAQSameQuestionData.
                List<String> sameQuestionStrList = (List<String>) cardDoc.getProperty("samequestionlist");
                if(sameQuestionStrList != null) {
                    for (String eachSameQuestion : sameQuestionStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachSameQuestion, CACommonActionData.class);
                        CAQSameQuestionData eachSameQuestionTmp = (CAQSameQuestionData) eachActionTmp;
                        eachSameQuestionTmp.setIdentityData(encodeBigPhoto(eachSameQuestionTmp.getIdentityData()));
                        finalSameQuestionList.add(eachSameQuestionTmp);
                    }
                    questionData.setSamequestionlist(finalSameQuestionList);
                }else{
                    questionData.setSamequestionlist(null);
                }

                /*
                * CA_Q_Answer
                * */
                ArrayList<CAQAnswerData> finalAnswerList = new ArrayList<>();
                // The answer list is stored under answerquestionlist, and each entry must decode
                // to CAQAnswerData.
                List<String> answerStrList = (List<String>) cardDoc.getProperty("answerquestionlist");
                if(answerStrList != null) {
                    for (String eachAnswer : answerStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachAnswer, CACommonActionData.class);
                        CAQAnswerData eachAnswerTmp = (CAQAnswerData) eachActionTmp;
                        eachAnswerTmp.setIdentityData(encodeBigPhoto(eachAnswerTmp.getIdentityData()));
                        finalAnswerList.add(eachAnswerTmp);
                    }
                    questionData.setAnswerquestionlist(finalAnswerList);
                }else{
                    questionData.setAnswerquestionlist(null);
                }
                break;
            // Message cards have no type-specific counters or lists, so only the common data
            // filled earlier applies.
            case "card_message":

                break;
            default:
                break;
        }
    }

    /**
     * get comments by cardid
     *
     * @param db
     * @param cardid
     * @return
     */
    @Override
    public List<CASocialCommentData> getComments(Database db, String cardid) {
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        List<CASocialCommentData> finalList = new ArrayList<>();

        GsonBuilder gsonTmp = new GsonBuilder();
        gsonTmp.registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer());
        Gson gsonForHere = gsonTmp.create();
        JsonParser parser = new JsonParser();
        if(currentCardDoc != null) {
            List<String> commentStrList = (List<String>) currentCardDoc.getProperty("commentlist");
            if(commentStrList != null){
                for(String eachComment : commentStrList){
                    // The registered deserializer chooses the subtype, and the following cast
                    // requires that subtype to be a comment.
                    CACommonActionData eachActionTmp = gsonForHere.fromJson(eachComment, CACommonActionData.class);
                    CASocialCommentData eachCommentTmp = (CASocialCommentData) eachActionTmp;
                    finalList.add(eachCommentTmp);
                }
            }else {
                // Null rather than an empty list signals an absent commentlist.
                finalList = null;
            }
        }else{
            finalList = null;
        }
        return finalList;
    }

    @Override
    public CCQuestionCardData getQuestionCard(Database db, String cardid) {
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        // The checkit document may be null; fillActionCounts and fillTypeActions then set every
        // flag to false instead of reading it.
        Document currentActionDoc = ActionCheckitStore.getCheckitDocument(db, cardid);
        CCQuestionCardData finalData = new CCQuestionCardData();
        finalData.setCard_id(cardid);

        if(currentCardDoc != null){
            // cardtype is set first because fillTypeActions switches on it; card_question selects
            // the same-question and answer branch.
            finalData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            //text
            finalData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            loadPictures(finalData, db, currentCardDoc);
            //createtime
            fillCreateTime(finalData, currentCardDoc);
            //identity
            fillIdentity(finalData, currentCardDoc);
            //counters
            fillActionCounts(finalData, currentCardDoc, currentActionDoc);
            //list
            fillTypeActions(finalData, currentCardDoc, currentActionDoc);
        }else {
            finalData = null;
        }
        return finalData;
    }

    @Override
    public CCMessageCardData getMessageCard(Database db, String cardid) {
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        Document currentActionDoc = ActionCheckitStore.getCheckitDocument(db, cardid);
        CCMessageCardData finalData = new CCMessageCardData();
        finalData.setCard_id(cardid);

        if(currentCardDoc != null){
            finalData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            //text
            finalData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            loadPictures(finalData, db, currentCardDoc);
            //createtime
            fillCreateTime(finalData, currentCardDoc);
            //identity
            fillIdentity(finalData, currentCardDoc);
            //counters
            fillActionCounts(finalData, currentCardDoc, currentActionDoc);
            //list
            fillTypeActions(finalData, currentCardDoc, currentActionDoc);
        }else {
            finalData = null;
        }
        return finalData;
    }

    @Override
    public CCProjectCardData getProjectCard(Database db, String cardid) {
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        Document currentActionDoc = ActionCheckitStore.getCheckitDocument(db, cardid);
        CCProjectCardData finalData = new CCProjectCardData();
        finalData.setCard_id(cardid);

        if(currentCardDoc != null){
            finalData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            //projectcard
            finalData.setProjectname(currentCardDoc.getProperty("projectname").toString());
            finalData.setIndustrycategory(currentCardDoc.getProperty("industrycategory").toString());
            finalData.setText(currentCardDoc.getProperty("text").toString());
            finalData.setDesofteam(currentCardDoc.getProperty("desofteam").toString());
            finalData.setLocation(currentCardDoc.getProperty("location").toString());
            finalData.setFinishedinvestphase(currentCardDoc.getProperty("finishedinvestphase").toString());
            //picture
            loadPictures(finalData, db, currentCardDoc);
            //createtime
            fillCreateTime(finalData, currentCardDoc);
            //identity
            fillIdentity(finalData, currentCardDoc);
            //counters
            fillActionCounts(finalData, currentCardDoc, currentActionDoc);
            //list
            fillTypeActions(finalData, currentCardDoc, currentActionDoc);
        }else {
            finalData = null;
        }
        return finalData;
    }

    @Override
    public CCActivityCardData getActivityCard(Database db, String cardid) {
        Document currentCardDoc = CardDocumentStore.getCardDocument(db, cardid);
        Document currentActionDoc = ActionCheckitStore.getCheckitDocument(db, cardid);
        CCActivityCardData finalData = new CCActivityCardData();
        finalData.setCard_id(cardid);

        if(currentCardDoc != null){
            finalData.setCardtype(currentCardDoc.getProperty("cardtype").toString());
            //activitycard
            finalData.setActivityname(currentCardDoc.getProperty("activityname").toString());
            finalData.setActivitytime(currentCardDoc.getProperty("activitytime").toString());
            finalData.setLocation(currentCardDoc.getProperty("location").toString());
            finalData.setDesoffee(currentCardDoc.getProperty("desoffee").toString());
            finalData.setText(currentCardDoc.getProperty("text").toString());
            //picture
            loadPictures(finalData, db, currentCardDoc);
            //createtime
            fillCreateTime(finalData, currentCardDoc);
            //identity
            fillIdentity(finalData, currentCardDoc);
            //counters
            fillActionCounts(finalData, currentCardDoc, currentActionDoc);
            //list
            fillTypeActions(finalData, currentCardDoc, currentActionDoc);
        }else {
            finalData = null;
        }
        return finalData;
    }

    @Override
    public void refreshCard(CCCommonCardData commonCardData, Callback callback) {
        // Callback order is onStart, then onSuccess or onFailure(null), then onFinish. Any
        // exception thrown in the try block is turned into onFailure.
        callback.onStart();
        //iHello
        Document finalDocument;
        try {
            // Clearing the id means the iHelloDb write starts from data without a card id, and any
            // id left from an earlier use of this object is dropped.
            commonCardData.setCard_id(null);
            // Finds the default identity of the user in MyApp.profileData within iHelloDb and
            // loads it through loadIdentity. The same identity object is passed to both writes.
            CICommonIdentityData identity = loadIdentity(iHelloDb, IdentityStore.getDefaultByUserId(iHelloDb, MyApp.profileData.getUser_id()).getId());
            finalDocument = CardDocumentStore.createCardDocument(iHelloDb, commonCardData, identity);
            // The id given to the iHelloDb document becomes the card_id of the allHelloDb copy.
            String cardid = finalDocument.getId();
            if(cardid != null){
                //add cardid
                commonCardData.setCard_id(cardid);
                //allHello
                CardDocumentStore.createCardDocument(allHelloDb, commonCardData, identity);
            }else{
                // When the first write gives no id, only a log line under TAG is written and
                // allHelloDb is not touched.
                Logger.log(TAG, "xyz3:数据写入ihello不正确！");
            }
            callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null);
        }
        callback.onFinish();
    }

    //default picture index and the names of the card's image attachments
    private void loadPictures(CCCommonCardData commonCardData, Database db, Document currentCardDoc){
        commonCardData.setDefaultpicindex(Integer.valueOf(currentCardDoc
                .getProperty("defaultpicindex").toString()));
        // The document is fetched again from db by the card document's id to reach its current
        // revision's attachment list.
        Document selfDoc = db.getDocument(currentCardDoc.getId());
        List<String> picture_name_list = selfDoc.getCurrentRevision().getAttachmentNames();
        ArrayList<String> picPath = new ArrayList<>();
        for(String eachName : picture_name_list){
            // contains matches anywhere in the name, so any attachment whose name includes the
            // substring counts as a card image.
            if(eachName.contains("cardimage")){
                picPath.add(eachName);
            }
        }
        commonCardData.setPicturespath(picPath);
    }

    //create time
    private void fillCreateTime(CCCommonCardData commonCardData, Document currentCardDoc){
        commonCardData.setCreatetimelong(Long.valueOf(currentCardDoc
                .getProperty("createtimelocallongstr").toString()));
        commonCardData.setCreatetimestr(currentCardDoc
                .getProperty("createtimedisplaystr").toString());
    }

    //identity of the user behind an action document
    private CICommonIdentityData parseIdentity(Document actionDoc){
        CICommonIdentityData identityData = null;
        if (actionDoc != null) {
            // identitytype must be present on the action document, because equals is called on it.
            // It is compared with the enum constant names, so case matters.
            if (actionDoc.getProperty("identitytype")
                    .equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                identityData = new CIBusinessIdentityData();
                ((CIBusinessIdentityData) identityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                ((CIBusinessIdentityData) identityData).setUser_id(actionDoc.getProperty("user_id").toString());
                ((CIBusinessIdentityData) identityData).setName(actionDoc.getProperty("name").toString());
                ((CIBusinessIdentityData) identityData).setCompany(actionDoc.getProperty("company").toString());
                ((CIBusinessIdentityData) identityData).setPosition(actionDoc.getProperty("position").toString());
                ((CIBusinessIdentityData) identityData).setIndustry(actionDoc.getProperty("industry").toString());
                ((CIBusinessIdentityData) identityData).setIdentityid("identity:"
                        + ((CIBusinessIdentityData) identityData).getIdentity_type().toString()
                        + "_"
                        + Md5Util.md5(((CIBusinessIdentityData) identityData).getUser_id()));
            }
            // These are separate ifs rather than else-if; one string can equal only one of the two
            // names, so at most one branch runs.
            if (actionDoc.getProperty("identitytype")
                    .equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                identityData = new CISocialIdentityData();
                ((CISocialIdentityData) identityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                ((CISocialIdentityData) identityData).setUser_id(actionDoc.getProperty("user_id").toString());
                ((CISocialIdentityData) identityData).setNickname(actionDoc.getProperty("nickname").toString());
                ((CISocialIdentityData) identityData).setWoorman(actionDoc.getProperty("woorman").toString());
                ((CISocialIdentityData) identityData).setInterest(actionDoc.getProperty("interest").toString());
                ((CISocialIdentityData) identityData).setSlogan(actionDoc.getProperty("slogan").toString());
                ((CISocialIdentityData) identityData).setIdentityid("identity:"
                        + ((CISocialIdentityData) identityData).getIdentity_type().toString()
                        + "_"
                        + Md5Util.md5(((CISocialIdentityData) identityData).getUser_id()));
            }
        }
        return identityData;
    }

    //counters
    private void fillActionCounts(CCCommonCardData commonCardData, Document currentCardDoc, Document currentActionDoc){
        // Counts are keyed by the card document's id and use allHelloDb even when the caller
        // passed another database.
        commonCardData.setSavenumber(CardActionStore.countByActionType(allHelloDb, currentCardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAVE));
        commonCardData.setCommentnumber(CardActionStore.countByActionType(allHelloDb, currentCardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COMMENT));
        commonCardData.setSupportnumber(CardActionStore.countByActionType(allHelloDb, currentCardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_LIKE));
        if(currentActionDoc != null){
            // Boolean.valueOf yields true only for the text "true", in any case, and false for any
            // other text; the property itself must still be present.
            commonCardData.setLikecheckit(Boolean.valueOf(currentActionDoc.getProperty("likecheckit").toString()));
            commonCardData.setSavecheckit(Boolean.valueOf(currentActionDoc.getProperty("savecheckit").toString()));
        }else {
            commonCardData.setLikecheckit(false);
            commonCardData.setSavecheckit(false);
        }
        //commentlist
        List<Document> actionDocList = CardActionStore
                .listByActionType(allHelloDb, currentCardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COMMENT);
        // listByActionType must return a list, possibly empty; a size of zero leads to a null
        // comment list.
        if(actionDocList.size() > 0){
            ArrayList<CASocialCommentData> sameActionList = new ArrayList<>();
            for(Document actionDoc : actionDocList){
                CICommonIdentityData identityData = parseIdentity(actionDoc);
                // Each comment takes the actor identity, the card_docid stored on the action
                // document and that action document's own id.
                CASocialCommentData eachComment = new CASocialCommentData(identityData,
                        actionDoc.getProperty("card_docid").toString(), actionDoc.getId());
                // Each comment action document must carry createtimelocallongstr and text.
                eachComment.setCreatetimelong(Long.valueOf(actionDoc.getProperty("createtimelocallongstr").toString()));
                eachComment.setText(actionDoc.getProperty("text").toString());
                sameActionList.add(eachComment);
            }
            commonCardData.setCommentList(sameActionList);
        }else {
            commonCardData.setCommentList(null);
        }
    }

    //counters, checkits and commentlist stored on the card document
    @Deprecated
    private synchronized void fillCounters(CCCommonCardData commonData, Document cardDoc){
        if(cardDoc.getProperty("savenumber") == null){
            commonData.setSavenumber(0);
        }else {
            commonData.setSavenumber(Integer.valueOf(cardDoc
                    .getProperty("savenumber").toString()));
        }
        if(cardDoc.getProperty("commentnumber") == null){
            commonData.setCommentnumber(0);
        }else {
            commonData.setCommentnumber(Integer.valueOf(cardDoc
                    .getProperty("commentnumber").toString()));
        }
        if(cardDoc.getProperty("likenumber") == null){
            commonData.setSupportnumber(0);
        }else {
            commonData.setSupportnumber(Integer.valueOf(cardDoc
                    .getProperty("likenumber").toString()));
        }
        // The flags come from the card document here, unlike fillActionCounts, which reads them
        // from the checkit document.
        commonData.setLikecheckit(Boolean.valueOf(cardDoc
                .getProperty("likecheckit").toString()));
        commonData.setSavecheckit(Boolean.valueOf(cardDoc
                .getProperty("savecheckit").toString()));
        //commentlist
        GsonBuilder gsonTmp = new GsonBuilder();
        gsonTmp.registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer());
        Gson gsonForHere = gsonTmp.create();
        ArrayList<CASocialCommentData> finalCommentList = new ArrayList<>();
        List<String> commentStrList = (List<String>) cardDoc.getProperty("commentlist");
        if(commentStrList != null){
            for(String eachComment : commentStrList){
                CACommonActionData eachActionTmp = gsonForHere.fromJson(eachComment, CACommonActionData.class);
                CASocialCommentData eachCommentTmp = (CASocialCommentData) eachActionTmp;
                finalCommentList.add(eachCommentTmp);
            }
            commonData.setCommentList(finalCommentList);
        }else {
            commonData.setCommentList(null);
        }
    }

    @Deprecated
    private void fillTypeLists(CCCommonCardData commonData, Document cardDoc){
        GsonBuilder gsonTmp = new GsonBuilder();
        gsonTmp.registerTypeAdapter(CACommonActionData.class, new CommonActionDeserializer());
        Gson gsonForHere = gsonTmp.create();

        switch (commonData.getCardtype()){
            case "card_project":
                CCProjectCardData projectData = (CCProjectCardData)commonData;
                projectData.setInvestnumber(Integer.valueOf(cardDoc
                        .getProperty("investnumber").toString()));
                projectData.setReportnumber(Integer.valueOf(cardDoc
                        .getProperty("reportnumber").toString()));
                projectData.setCooperatenumber(Integer.valueOf(cardDoc
                        .getProperty("cooperatenumber").toString()));
                projectData.setJoinnumber(Integer.valueOf(cardDoc
                        .getProperty("joinnumber").toString()));

                // Project flags are read as text with Boolean.valueOf, so only "true", in any
                // case, sets them.
                projectData.setInvestcheckit(Boolean.valueOf(cardDoc
                        .getProperty("investcheckit").toString()));
                projectData.setReportcheckit(Boolean.valueOf(cardDoc
                        .getProperty("reportcheckit").toString()));
                projectData.setCooperatecheckit(Boolean.valueOf(cardDoc
                        .getProperty("cooperatecheckit").toString()));
                projectData.setJoincheckit(Boolean.valueOf(cardDoc
                        .getProperty("joincheckit").toString()));

                /*
                * CA_P_Invest
                * */
                ArrayList<CAPInvestData> finalInvestList = new ArrayList<>();
                // Each list entry is decoded through CommonActionDeserializer and cast to the
                // matching subtype, as in fillTypeCounts, with no photo step.
                List<String> investStrList = (List<String>) cardDoc
                        .getProperty("investlist");
                if(investStrList != null){
                    for(String eachInvest : investStrList){
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachInvest, CACommonActionData.class);
                        CAPInvestData eachInvestTmp = (CAPInvestData)eachActionTmp;
                        finalInvestList.add(eachInvestTmp);
                    }
                    projectData.setInvestlist(finalInvestList);
                }else{
                    projectData.setInvestlist(null);
                }

                /*
                * CA_P_Report
                * */
                ArrayList<CAPReportData> finalReportList = new ArrayList<>();
                List<String> reportStrList = (List<String>) cardDoc
                        .getProperty("reportlist");
                if(reportStrList != null) {
                    for (String eachReport : reportStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachReport, CACommonActionData.class);
                        CAPReportData eachReportTmp = (CAPReportData) eachActionTmp;
                        finalReportList.add(eachReportTmp);
                    }
                    projectData.setReportlist(finalReportList);
                }else {
                    projectData.setReportlist(null);
                }

                /*
                * CA_P_Cooperate
                * */
                ArrayList<CAPCooperateData> finalCooperateList = new ArrayList<>();
                List<String> cooperateStrList = (List<String>) cardDoc
                        .getProperty("cooperatelist");
                if(cooperateStrList != null) {
                    for (String eachCooperate : cooperateStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachCooperate, CACommonActionData.class);
                        CAPCooperateData eachCooperateTmp = (CAPCooperateData) eachActionTmp;
                        finalCooperateList.add(eachCooperateTmp);
                    }
                    projectData.setCooperatelist(finalCooperateList);
                }else {
                    projectData.setCooperatelist(null);
                }

                /*
                * CA_P_Join
                * */
                ArrayList<CAPJoinData> finalJoinList = new ArrayList<>();
                List<String> joinStrList = (List<String>) cardDoc
                        .getProperty("joinlist");
                if(joinStrList != null) {
                    for (String eachJoin : joinStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachJoin, CACommonActionData.class);
                        CAPJoinData eachJoinTmp = (CAPJoinData) eachActionTmp;
                        finalJoinList.add(eachJoinTmp);
                    }
                    projectData.setJoinlist(finalJoinList);
                }else {
                    projectData.setJoinlist(null);
                }
                break;
            case "card_activity":
                CCActivityCardData activityData = (CCActivityCardData)commonData;
                activityData.setFeesupportnumber(Integer.valueOf(cardDoc
                        .getProperty("feesupportnumber").toString()));
                activityData.setEnrollnumber(Integer.valueOf(cardDoc
                        .getProperty("enrollnumber").toString()));

                // Only an enroll flag is read for activity cards; fee support has no flag here.
                activityData.setEnrollcheckit(Boolean.valueOf(cardDoc
                        .getProperty("enrollcheckit").toString()));

                /*
                * CA_A_FeeSupport
                * */
                ArrayList<CAAFeeSupportData> finalFeeSupportList = new ArrayList<>();
                List<String> feeSupportStrList = (List<String>) cardDoc
                        .getProperty("feesupportlist");
                if(feeSupportStrList != null) {
                    for (String eachFeeSupport : feeSupportStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachFeeSupport, CACommonActionData.class);
                        CAAFeeSupportData eachFeeSupportTmp = (CAAFeeSupportData) eachActionTmp;
                        finalFeeSupportList.add(eachFeeSupportTmp);
                    }
                    activityData.setFeesupportlist(finalFeeSupportList);
                }else{
                    activityData.setFeesupportlist(null);
                }

                /*
                * CA_A_Enroll
                * */
                ArrayList<CAAEnrollData> finalEnrollList = new ArrayList<>();
                List<String> enrollStrList = (List<String>) cardDoc
                        .getProperty("enrolllist");
                if(enrollStrList != null) {
                    for (String eachEnroll : enrollStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachEnroll, CACommonActionData.class);
                        CAAEnrollData eachEnrollTmp = (CAAEnrollData) eachActionTmp;
                        finalEnrollList.add(eachEnrollTmp);
                    }
                    activityData.setEnrolllist(finalEnrollList);
                }else{
                    activityData.setEnrolllist(null);
                }
                break;
            case "card_question":
                CCQuestionCardData questionData = (CCQuestionCardData)commonData;
                //CACommonActionData
                questionData.setSamequestionnumber(Integer.valueOf(cardDoc
                        .getProperty("samequestionnumber").toString()));
                questionData.setAnswerquestionnumber(Integer.valueOf(cardDoc
                        .getProperty("answerquestionnumber").toString()));

                /*
                * CA_Q_SameQuestion
                * */
                ArrayList<CAQSameQuestionData> finalSameQuestionList = new ArrayList<>();
                List<String> sameQuestionStrList = (List<String>) cardDoc
                        .getProperty("samequestionlist");
                if(sameQuestionStrList != null) {
                    for (String eachSameQuestion : sameQuestionStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachSameQuestion, CACommonActionData.class);
                        CAQSameQuestionData eachSameQuestionTmp = (CAQSameQuestionData) eachActionTmp;
                        finalSameQuestionList.add(eachSameQuestionTmp);
                    }
                    questionData.setSamequestionlist(finalSameQuestionList);
                }else{
                    questionData.setSamequestionlist(null);
                }

                // The same-question flag is read between the two lists; question cards have no
                // answer flag.
                questionData.setSamequestioncheckit(Boolean.valueOf(cardDoc
                        .getProperty("samequestioncheckit").toString()));

                /*
                * CA_Q_Answer
                * */
                ArrayList<CAQAnswerData> finalAnswerList = new ArrayList<>();
                List<String> answerStrList = (List<String>) cardDoc
                        .getProperty("answerquestionlist");
                if(answerStrList != null) {
                    for (String eachAnswer : answerStrList) {
                        CACommonActionData eachActionTmp = gsonForHere.fromJson(eachAnswer, CACommonActionData.class);
                        CAQAnswerData eachAnswerTmp = (CAQAnswerData) eachActionTmp;
                        finalAnswerList.add(eachAnswerTmp);
                    }
                    questionData.setAnswerquestionlist(finalAnswerList);
                }else{
                    questionData.setAnswerquestionlist(null);
                }
                break;
            // Message cards carry no type-specific lists, so nothing is read for them.
            case "card_message":

                break;
            default:
                break;
        }
    }

    //TypeCardAction Counts & List
    private void fillTypeActions(CCCommonCardData commonData, Document cardDoc, Document checkitDoc){
        // The caller sets cardtype before this runs; message cards and unknown types fall through
        // with nothing added.
        switch (commonData.getCardtype()){
            case "card_project":
                CCProjectCardData projectData = (CCProjectCardData)commonData;
                // Each count is a separate CardActionStore call; the lists below query the same
                // action types again.
                projectData.setInvestnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_INVEST));
                projectData.setReportnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_REPORT));
                projectData.setCooperatenumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COOPERATE));
                projectData.setJoinnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_JOIN));

                // Without a checkit document all four project flags are false; with one, each of
                // the four flag properties must be present.
                if(checkitDoc != null) {
                    projectData.setInvestcheckit(Boolean.valueOf(checkitDoc.getProperty("investcheckit").toString()));
                    projectData.setReportcheckit(Boolean.valueOf(checkitDoc.getProperty("reportcheckit").toString()));
                    projectData.setCooperatecheckit(Boolean.valueOf(checkitDoc.getProperty("cooperatecheckit").toString()));
                    projectData.setJoincheckit(Boolean.valueOf(checkitDoc.getProperty("joincheckit").toString()));
                }else{
                    projectData.setInvestcheckit(false);
                    projectData.setReportcheckit(false);
                    projectData.setCooperatecheckit(false);
                    projectData.setJoincheckit(false);
                }

                //newCAPInvestData
                List<Document> investActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_INVEST);
                // Only a non-empty result builds a list; otherwise the list field is set to null.
                if(investActionDocList.size() > 0){
                    ArrayList<CAPInvestData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : investActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        // The two-argument constructor takes only the identity and card_docid; the
                        // action document id is added separately on the next line.
                        CAPInvestData eachInvest = new CAPInvestData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachInvest.setAction_docid(actionDoc.getId());
                        sameActionList.add(eachInvest);
                    }
                    projectData.setInvestlist(sameActionList);
                }else {
                    projectData.setInvestlist(null);
                }

                //newCAPReportData
                List<Document> reportActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_REPORT);
                // Report entries are built like invest entries, with identity, card_docid and
                // action_docid only.
                if(reportActionDocList.size() > 0){
                    ArrayList<CAPReportData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : reportActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAPReportData eachReport = new CAPReportData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachReport.setAction_docid(actionDoc.getId());
                        sameActionList.add(eachReport);
                    }
                    projectData.setReportlist(sameActionList);
                }else {
                    projectData.setReportlist(null);
                }

                //newCAPCooperateData
                List<Document> cooperateActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_COOPERATE);
                // Cooperate entries follow the same construction; no time or text is copied.
                if(cooperateActionDocList.size() > 0){
                    ArrayList<CAPCooperateData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : cooperateActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAPCooperateData eachCooperate = new CAPCooperateData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachCooperate.setAction_docid(actionDoc.getId());
                        sameActionList.add(eachCooperate);
                    }
                    projectData.setCooperatelist(sameActionList);
                }else {
                    projectData.setCooperatelist(null);
                }

                //newCAPJoinData
                List<Document> joinActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_JOIN);
                // Join entries follow the same construction; an empty result leaves joinlist null.
                if(joinActionDocList.size() > 0){
                    ArrayList<CAPJoinData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : joinActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAPJoinData eachJoin = new CAPJoinData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachJoin.setAction_docid(actionDoc.getId());
                        sameActionList.add(eachJoin);
                    }
                    projectData.setJoinlist(sameActionList);
                }else {
                    projectData.setJoinlist(null);
                }
                break;
            case "card_activity":
                CCActivityCardData activityData = (CCActivityCardData)commonData;
                activityData.setFeesupportnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT));
                activityData.setEnrollnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ENROLL));

                // Only the enroll flag applies to activity cards; it is false when there is no
                // checkit document.
                if(checkitDoc != null) {
                    activityData.setEnrollcheckit(Boolean.valueOf(checkitDoc.getProperty("enrollcheckit").toString()));
                }else{
                    activityData.setEnrollcheckit(false);
                }

                //newCAAFeeSupportData
                List<Document> feeSupportActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT);
                if(feeSupportActionDocList.size() > 0){
                    ArrayList<CAAFeeSupportData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : feeSupportActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAAFeeSupportData eachFeeSupport = new CAAFeeSupportData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachFeeSupport.setAction_docid(actionDoc.getId());
                        // Fee-support entries carry a time and text, so each fee-support action
                        // document must hold createtimelocallongstr and text.
                        eachFeeSupport.setCreatetimelong(Long.valueOf(actionDoc.getProperty("createtimelocallongstr").toString()));
                        eachFeeSupport.setText(actionDoc.getProperty("text").toString());
                        sameActionList.add(eachFeeSupport);
                    }
                    activityData.setFeesupportlist(sameActionList);
                }else {
                    activityData.setFeesupportlist(null);
                }

                //newCAAEnrollData
                List<Document> enrollActionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ENROLL);
                if(enrollActionDocList.size() > 0){
                    ArrayList<CAAEnrollData> sameActionList = new ArrayList<>();
                    for(Document actionDoc : enrollActionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAAEnrollData eachEnroll = new CAAEnrollData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachEnroll.setAction_docid(actionDoc.getId());
                        sameActionList.add(eachEnroll);
                    }
                    activityData.setEnrolllist(sameActionList);
                }else {
                    activityData.setEnrolllist(null);
                }
                break;
            case "card_question":
                CCQuestionCardData questionData = (CCQuestionCardData)commonData;
                //CACommonActionData
                questionData.setSamequestionnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION));
                questionData.setAnswerquestionnumber(CardActionStore.countByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ANSWER));

                // Only the same-question flag is kept for question cards.
                if(checkitDoc != null){
                    questionData.setSamequestioncheckit(Boolean.valueOf(checkitDoc
                            .getProperty("samequestioncheckit").toString()));
                }else{
                    questionData.setSamequestioncheckit(false);
                }

                //SameQuestionList
                ArrayList<CAQSameQuestionData> sameQuestionFinalList = new ArrayList<>();
                List<Document> sameQuestionDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION);
                if(sameQuestionDocList.size() > 0){
                    for(Document actionDoc : sameQuestionDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAQSameQuestionData eachSameQuestion = new CAQSameQuestionData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachSameQuestion.setAction_docid(actionDoc.getId());
                        sameQuestionFinalList.add(eachSameQuestion);
                    }
                    questionData.setSamequestionlist(sameQuestionFinalList);
                }else {
                    questionData.setSamequestionlist(null);
                }

                //AnswerList
                ArrayList<CAQAnswerData> answerFinalList = new ArrayList<>();
                List<Document> answerDocList = CardActionStore
                        .listByActionType(allHelloDb, cardDoc.getId(), CACommonActionData.ACTION_TYPE.ACTION_ANSWER);
                if(answerDocList.size() > 0){
                    for(Document actionDoc : answerDocList){
                        CICommonIdentityData identityData = parseIdentity(actionDoc);
                        CAQAnswerData eachAnswer = new CAQAnswerData(identityData,
                                actionDoc.getProperty("card_docid").toString());
                        eachAnswer.setAction_docid(actionDoc.getId());
                        // Answers carry a creation time and text, like comments; the time text
                        // must parse as a long.
                        eachAnswer.setCreatetimelong(Long.valueOf(actionDoc.getProperty("createtimelocallongstr").toString()));
                        eachAnswer.setText(actionDoc.getProperty("text").toString());
                        answerFinalList.add(eachAnswer);
                    }
                    questionData.setAnswerquestionlist(answerFinalList);
                }else {
                    questionData.setAnswerquestionlist(null);
                }

                break;
            case "card_message":

                break;
            default:
                break;
        }
    }

    //Identity
    private void fillIdentity(CCCommonCardData commonData, Document cardDoc){
        commonData.setIdentity_id(cardDoc
                .getProperty("identity_id").toString());
        commonData.setUser_id(cardDoc.getProperty("user_id").toString());
        commonData.setIdentity_type(CICommonIdentityData.IDENTITY_TYPE.valueOf(cardDoc
                .getProperty("identitytype").toString()));
    }

    @Override
    public int countComments(Database db, String cardid) {
        return CardActionStore.countByActionType(db, cardid, CACommonActionData.ACTION_TYPE.ACTION_COMMENT);
    }

    @Override
    public int countLikes(Database db, String cardid) {
        return CardActionStore.countByActionType(db, cardid, CACommonActionData.ACTION_TYPE.ACTION_LIKE);
    }

    @Override
    public List<String> getCardIds(Database db, String timeStr, int limit) {
        return CardDocumentStore.getCardIdsByTime(db, timeStr, limit);
    }

    @Override
    public List<String> getCardIdsByUser(Database db, String user_id) {
        return CardDocumentStore.listRecentCardIds(db, user_id);
    }

    /**
     * Loads an identity document by id and copies it into the BUSINESS or SOCIAL identity subclass
     * chosen by its identitytype. Returns null when the document does not exist or has no
     * identitytype. The identity id is the document id, unlike parseIdentity, which composes it.
     * refreshCard uses this to get the author identity for a new card.
     */
    public CICommonIdentityData loadIdentity(Database db, String identity_id) {
        // getExistingDocument returns null for an id with no stored document, which leads straight
        // to a null result.
        Document eachIdentityDoc = db.getExistingDocument(identity_id);
        CICommonIdentityData eachIdentityData = null;
        if (eachIdentityDoc != null) {
            if (eachIdentityDoc.getProperty("identitytype") != null) {
                if (eachIdentityDoc.getProperty("identitytype")
                        .equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                    eachIdentityData = new CIBusinessIdentityData();
                    ((CIBusinessIdentityData) eachIdentityData).setIdentityid(eachIdentityDoc.getId());
                    ((CIBusinessIdentityData) eachIdentityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                    ((CIBusinessIdentityData) eachIdentityData).setUser_id(eachIdentityDoc.getProperty("user_id").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setName(eachIdentityDoc.getProperty("name").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setCompany(eachIdentityDoc.getProperty("company").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setPosition(eachIdentityDoc.getProperty("position").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setIndustry(eachIdentityDoc.getProperty("industry").toString());
                }
                if (eachIdentityDoc.getProperty("identitytype")
                        .equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                    eachIdentityData = new CISocialIdentityData();
                    ((CISocialIdentityData) eachIdentityData).setIdentityid(eachIdentityDoc.getId());
                    ((CISocialIdentityData) eachIdentityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                    ((CISocialIdentityData) eachIdentityData).setUser_id(eachIdentityDoc.getProperty("user_id").toString());
                    ((CISocialIdentityData) eachIdentityData).setNickname(eachIdentityDoc.getProperty("nickname").toString());
                    ((CISocialIdentityData) eachIdentityData).setWoorman(eachIdentityDoc.getProperty("woorman").toString());
                    ((CISocialIdentityData) eachIdentityData).setInterest(eachIdentityDoc.getProperty("interest").toString());
                    ((CISocialIdentityData) eachIdentityData).setSlogan(eachIdentityDoc.getProperty("slogan").toString());
                }
                eachIdentityData.setIdentityid(eachIdentityDoc.getId());
            }
        }
        return eachIdentityData;
    }

    @Override
    public CICommonIdentityData getIdentity(Database db, String identity_id) {
        Document eachIdentityDoc = db.getExistingDocument(identity_id);
        CICommonIdentityData eachIdentityData = null;
        if (eachIdentityDoc != null) {
            if (eachIdentityDoc.getProperty("identitytype") != null) {
                if (eachIdentityDoc.getProperty("identitytype")
                        .equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
                    eachIdentityData = new CIBusinessIdentityData();
                    ((CIBusinessIdentityData) eachIdentityData).setIdentityid(eachIdentityDoc.getId());
                    ((CIBusinessIdentityData) eachIdentityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                    ((CIBusinessIdentityData) eachIdentityData).setUser_id(eachIdentityDoc.getProperty("user_id").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setName(eachIdentityDoc.getProperty("name").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setCompany(eachIdentityDoc.getProperty("company").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setPosition(eachIdentityDoc.getProperty("position").toString());
                    ((CIBusinessIdentityData) eachIdentityData).setIndustry(eachIdentityDoc.getProperty("industry").toString());
                }
                if (eachIdentityDoc.getProperty("identitytype")
                        .equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
                    eachIdentityData = new CISocialIdentityData();
                    ((CISocialIdentityData) eachIdentityData).setIdentityid(eachIdentityDoc.getId());
                    ((CISocialIdentityData) eachIdentityData).setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                    ((CISocialIdentityData) eachIdentityData).setUser_id(eachIdentityDoc.getProperty("user_id").toString());
                    ((CISocialIdentityData) eachIdentityData).setNickname(eachIdentityDoc.getProperty("nickname").toString());
                    ((CISocialIdentityData) eachIdentityData).setWoorman(eachIdentityDoc.getProperty("woorman").toString());
                    ((CISocialIdentityData) eachIdentityData).setInterest(eachIdentityDoc.getProperty("interest").toString());
                    ((CISocialIdentityData) eachIdentityData).setSlogan(eachIdentityDoc.getProperty("slogan").toString());
                }
                eachIdentityData.setIdentityid(eachIdentityDoc.getId());
            }
        }
        return eachIdentityData;
    }
}
