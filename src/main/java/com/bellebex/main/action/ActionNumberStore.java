/*
 * Keeps one local Couchbase Lite document per card, with the id "actionnum:" plus the card id,
 * holding counts of user actions such as likes, saves and comments. saveNumberDocument overwrites
 * the counts with those carried by card data, adding question, project or activity counters
 * according to the card type. updateNumberDocument moves one counter up or down by one for a
 * single action, and creates the document with every counter at zero when it is missing. Both read
 * the document, build a new property map and write it. A conflict from a concurrent write makes
 * them call themselves again, so the change lands on the newest revision.
 */
package com.bellebex.main.action;

import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Status;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.Map;

public class ActionNumberStore {
    /**
     * Used both as the type property and as the id prefix; the ids built from it must match in all
     * three methods for them to share one document.
     */
    private final static String ACTION_NUM_TYPE = "actionnum";
    private final static String CARD_BY_DOCID_VIEW = "card_by_docid";
    private final static String INTERACTIVE_CHECKIT_VIEW = "card_by_interactivecheckit";

    /**
     * Returns null until saveNumberDocument or updateNumberDocument has written counters for the
     * card.
     */
    public static Document getNumberDocument(Database database, String cardid)
    {
        String documentid = ACTION_NUM_TYPE + ":" + cardid;
        return database.getExistingDocument(documentid);
    }

    /**
     * Overwrites the stored counts with those carried by carddata, creating the document if
     * needed. A conflict is retried; any other CouchbaseLiteException is only printed, so the
     * caller cannot tell whether the write happened.
     */
    public static Document saveNumberDocument(Database database, CCCommonCardData carddata)
    {
        try
        {
            // The id comes from getCard_id here, while updateNumberDocument builds it from the
            // action's getCard_docid; both must give the same value for a card's counts to meet in
            // one document.
            String docid = ACTION_NUM_TYPE + ":" + carddata.getCard_id();
            Document document = database.getExistingDocument(docid);
            if (document != null)
            {
                String cardtype = carddata.getCardtype();
                Map<String, Object> properties = new HashMap<String, Object>();
                // The copy keeps _rev and every counter not set below, so counters outside this
                // card type survive the overwrite.
                properties.putAll(document.getProperties());
                // getSupportnumber is stored as likenumber, the same field updateNumberDocument
                // adjusts for ACTION_LIKE.
                properties.put("likenumber", carddata.getSupportnumber());
                properties.put("commentnumber", carddata.getCommentnumber());
                properties.put("savenumber", carddata.getSavenumber());
                // cardtype decides which subclass carddata must be; a mismatch throws
                // ClassCastException, which the catch below does not handle. A type not listed
                // adds no extra counters.
                switch (cardtype)
                {
                    case "card_message":
                        break;
                    case "card_question":
                        CCQuestionCardData questiondata = (CCQuestionCardData)carddata;
                        properties.put("samequestionnumber", questiondata.getSamequestionnumber());
                        properties.put("answerquestionnumber", questiondata.getAnswerquestionnumber());
                        break;
                    case "card_project":
                        CCProjectCardData projectdata = (CCProjectCardData)carddata;
                        properties.put("investnumber", projectdata.getInvestnumber());
                        properties.put("reportnumber", projectdata.getReportnumber());
                        properties.put("cooperatenumber", projectdata.getCooperatenumber());
                        properties.put("joinnumber", projectdata.getJoinnumber());
                        break;
                    case "card_activity":
                        CCActivityCardData activitydata = (CCActivityCardData)carddata;
                        // Activity counts are stored as strings. updateNumberDocument parses
                        // whatever is stored through toString, so "5" becomes 5, and after an
                        // increment 6 is stored as a number from then on.
                        properties.put("feesupportnumber", activitydata.getFeesupportnumber().toString());
                        properties.put("enrollnumber", activitydata.getEnrollnumber().toString());
                        break;
                }
                // Throws a conflict if another write came in between; the catch retries the whole
                // method, which reads the document again.
                document.putProperties(properties);
            }
            else
            {
                // getDocument returns an unsaved document; the counters exist only once the
                // revision below is saved.
                document = database.getDocument(docid);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("type", ACTION_NUM_TYPE);

                properties.put("createtimedisplaystr", carddata.getCreatetimestr());
                properties.put("createtimelocallongstr", carddata.getCreatetimelong().toString());
                properties.put("createtimeserverlongstr", "0");
                // card_docid holds the card id here, under the same field name ActionCheckitStore
                // uses.
                properties.put("card_docid", carddata.getCard_id());

                properties.put("likenumber", carddata.getSupportnumber());
                properties.put("commentnumber", carddata.getCommentnumber());
                properties.put("savenumber", carddata.getSavenumber());

                String cardtype = carddata.getCardtype();
                // Only the counters carried for the card type are written, so a message card gets
                // just likenumber, commentnumber and savenumber, unlike the full set
                // updateNumberDocument writes on creation.
                switch (cardtype)
                {
                    case "card_message":
                        break;
                    case "card_question":
                        CCQuestionCardData questiondata = (CCQuestionCardData)carddata;
                        properties.put("samequestionnumber", questiondata.getSamequestionnumber());
                        properties.put("answerquestionnumber", questiondata.getAnswerquestionnumber());
                        break;
                    case "card_project":
                        CCProjectCardData projectdata = (CCProjectCardData)carddata;
                        properties.put("investnumber", projectdata.getInvestnumber());
                        properties.put("reportnumber", projectdata.getReportnumber());
                        properties.put("cooperatenumber", projectdata.getCooperatenumber());
                        properties.put("joinnumber", projectdata.getJoinnumber());
                        break;
                    case "card_activity":
                        CCActivityCardData activitydata = (CCActivityCardData)carddata;
                        properties.put("feesupportnumber", activitydata.getFeesupportnumber().toString());
                        properties.put("enrollnumber", activitydata.getEnrollnumber().toString());
                        break;
                }

                UnsavedRevision newRevision = document.createRevision();
                newRevision.setProperties(properties);
                // If another writer created the same id meanwhile, save throws a conflict, and the
                // retry then takes the existing-document branch.
                newRevision.save();
            }
        }
        catch (CouchbaseLiteException e)
        {
            // A conflicting write in between is retried against the current revision.
            if (e.getCBLStatus().getCode() == Status.CONFLICT)
                return saveNumberDocument(database, carddata);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one to, or removes one from, the counter that belongs to the action type of actiondata.
     * A conflict is retried; any other CouchbaseLiteException is only printed.
     */
    public static Document updateNumberDocument(Database database, CACommonActionData actiondata, boolean increateflag)
    {
        try
        {
            // Built from the action's card id, so it finds the document saveNumberDocument wrote
            // only when that id equals the card's getCard_id.
            String docid = ACTION_NUM_TYPE + ":" + actiondata.getCard_docid();
            Document document = database.getExistingDocument(docid);
            // change applied to the stored counter: +1 or -1
            Integer since = Integer.valueOf(0);
            if (increateflag)
                since = 1;
            else
                since = -1;
            if (document != null)
            {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.putAll(document.getProperties());
                // Holds the stored counter before the change; each case reads it through toString,
                // so numbers and numeric strings both parse.
                int i = 0;
                // The counter for the action must exist in the document, or toString throws a
                // NullPointerException. For example, a stored 4 with increateflag false is written
                // back as 3. An action type not listed here writes the copy back unchanged.
                switch (actiondata.getActiontype())
                {
                    case ACTION_LIKE:
                        i = Integer.valueOf(document.getProperty("likenumber").toString());
                        properties.put("likenumber", i + since);
                        break;
                    case ACTION_SAVE:
                        i = Integer.valueOf(document.getProperty("savenumber").toString());
                        properties.put("savenumber", i + since);
                        break;
                    case ACTION_COMMENT:
                        i = Integer.valueOf(document.getProperty("commentnumber").toString());
                        properties.put("commentnumber", i + since);
                        break;
                    case ACTION_SAMEQUESTION:
                        i = Integer.valueOf(document.getProperty("samequestionnumber").toString());
                        properties.put("samequestionnumber", i + since);
                        break;
                    case ACTION_ANSWER:
                        i = Integer.valueOf(document.getProperty("answerquestionnumber").toString());
                        properties.put("answerquestionnumber", i + since);
                        break;
                    case ACTION_COOPERATE:
                        i = Integer.valueOf(document.getProperty("cooperatenumber").toString());
                        properties.put("cooperatenumber", i + since);
                        break;
                    case ACTION_INVEST:
                        i = Integer.valueOf(document.getProperty("investnumber").toString());
                        properties.put("investnumber", i + since);
                        break;
                    case ACTION_REPORT:
                        i = Integer.valueOf(document.getProperty("reportnumber").toString());
                        properties.put("reportnumber", i + since);
                        break;
                    case ACTION_JOIN:
                        i = Integer.valueOf(document.getProperty("joinnumber").toString());
                        properties.put("joinnumber", i + since);
                        break;
                    case ACTION_FEESUPPORT:
                        i = Integer.valueOf(document.getProperty("feesupportnumber").toString());
                        properties.put("feesupportnumber", i + since);
                        break;
                    case ACTION_ENROLL:
                        i = Integer.valueOf(document.getProperty("enrollnumber").toString());
                        properties.put("enrollnumber", i + since);
                        break;
                }
                // putProperties succeeds only while the copied _rev is still the current revision.
                // A write in between makes it throw, and the update is then retried.
                document.putProperties(properties);
            }
            else
            {
                // getDocument yields an unsaved document for the id; nothing is stored until the
                // save below.
                document = database.getDocument(docid);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("type", ACTION_NUM_TYPE);

                properties.put("createtimedisplaystr", actiondata.getCreatetimestr());
                properties.put("createtimelocallongstr", actiondata.getCreatetimelong().toString());
                properties.put("createtimeserverlongstr", "0");
                properties.put("card_docid", actiondata.getCard_docid());

                // A new document has no counters yet, so each one starts from zero; readers and
                // later updates read every counter.
                String[] counters = {"likenumber", "savenumber", "commentnumber", "samequestionnumber",
                        "answerquestionnumber", "cooperatenumber", "investnumber", "reportnumber",
                        "joinnumber", "feesupportnumber", "enrollnumber"};
                for (String counter : counters) {
                    properties.put(counter, 0);
                }
                // The matching counter is set straight to the change, so the first recorded action
                // gives 1, or -1 when increateflag is false.
                switch (actiondata.getActiontype())
                {
                    case ACTION_LIKE:
                        properties.put("likenumber", since);
                        break;
                    case ACTION_SAVE:
                        properties.put("savenumber", since);
                        break;
                    case ACTION_COMMENT:
                        properties.put("commentnumber", since);
                        break;
                    case ACTION_SAMEQUESTION:
                        properties.put("samequestionnumber", since);
                        break;
                    case ACTION_ANSWER:
                        properties.put("answerquestionnumber", since);
                        break;
                    case ACTION_COOPERATE:
                        properties.put("cooperatenumber", since);
                        break;
                    case ACTION_INVEST:
                        properties.put("investnumber", since);
                        break;
                    case ACTION_REPORT:
                        properties.put("reportnumber", since);
                        break;
                    case ACTION_JOIN:
                        properties.put("joinnumber", since);
                        break;
                    case ACTION_FEESUPPORT:
                        properties.put("feesupportnumber", since);
                        break;
                    case ACTION_ENROLL:
                        properties.put("enrollnumber", since);
                        break;
                }

                // If another writer created the document meanwhile, save throws a conflict, and
                // the retry adds the change to the stored counter through the update branch.
                UnsavedRevision newRevision = document.createRevision();
                newRevision.setProperties(properties);
                newRevision.save();
            }
        }
        catch (CouchbaseLiteException e)
        {
            // A conflicting write in between is retried against the current revision.
            if (e.getCBLStatus().getCode() == Status.CONFLICT)
                return updateNumberDocument(database, actiondata, increateflag);
            e.printStackTrace();
        }
        return null;
    }
}
