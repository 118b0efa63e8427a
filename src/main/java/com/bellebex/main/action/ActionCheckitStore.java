/*
 * Keeps one local Couchbase Lite document per card, with the id "actioncheckit:" plus the card id,
 * holding one boolean flag per action type, and builds two views over those documents. saveCheckit
 * creates the document with all eleven flags false the first time, and afterwards sets only the
 * flag for the given action. querySaveCheckit selects documents whose savecheckit flag is true.
 * queryInteractiveCheckit selects documents with any other flag true. Both views key rows by the
 * stored local creation time and return them newest first.
 */
package com.bellebex.main.action;

import com.bellebex.main.dataobject.CACommonActionData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;

import java.util.HashMap;
import java.util.Map;

public class ActionCheckitStore
{
    /**
     * Value of the type property and the prefix of every document id. The view map functions match
     * on it, so the id prefix and the type filter must stay equal.
     */
    private final static String ACTION_CHECKIT_TYPE = "actioncheckit";
    /**
     * Names of the persistent views; each query method registers its map under its own name.
     */
    private final static String SAVE_CHECKIT_VIEW = "card_by_savecheckit";
    private final static String INTERACTIVE_CHECKIT_VIEW = "card_by_interactivecheckit";

    /**
     * getExistingDocument does not create anything, so this returns null until saveCheckit has
     * written a flag for the card.
     */
    public static Document getCheckitDocument(Database database, String cardid)
    {
        String documentid = ACTION_CHECKIT_TYPE + ":" + cardid;
        return database.getExistingDocument(documentid);
    }

    /**
     * Records checkitflag under the flag field for the action type of actiondata. Returns null on
     * every path, and a CouchbaseLiteException is only printed, so the caller learns neither the
     * document nor whether the write happened.
     */
    public static Document saveCheckit(Database database, CACommonActionData actiondata, boolean checkitflag)
    {
        try
        {
            String docid = ACTION_CHECKIT_TYPE + ":" + actiondata.getCard_docid();
            Document document = database.getExistingDocument(docid);
            if (document != null)
            {
                // Copying the current properties keeps the _rev field, so putProperties writes a
                // child of the revision just read and leaves the other flags as they were.
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.putAll(document.getProperties());

                // An action type not listed here leaves the copied map unchanged, and that map is
                // still passed to putProperties.
                switch (actiondata.getActiontype())
                {
                    case ACTION_LIKE:
                        properties.put("likecheckit", checkitflag);
                        break;
                    case ACTION_SAVE:
                        properties.put("savecheckit", checkitflag);
                        break;
                    case ACTION_COMMENT:
                        properties.put("commentcheckit", checkitflag);
                        break;
                    case ACTION_SAMEQUESTION:
                        properties.put("samequestioncheckit", checkitflag);
                        break;
                    case ACTION_ANSWER:
                        properties.put("answercheckit", checkitflag);
                        break;
                    case ACTION_COOPERATE:
                        properties.put("cooperatecheckit", checkitflag);
                        break;
                    case ACTION_INVEST:
                        properties.put("investcheckit", checkitflag);
                        break;
                    case ACTION_REPORT:
                        properties.put("reportcheckit", checkitflag);
                        break;
                    case ACTION_JOIN:
                        properties.put("joincheckit", checkitflag);
                        break;
                    case ACTION_FEESUPPORT:
                        properties.put("feesupportcheckit", checkitflag);
                        break;
                    case ACTION_ENROLL:
                        properties.put("enrollcheckit", checkitflag);
                        break;
                }
                // Throws a CouchbaseLiteException if another write changed the document after it
                // was read; the catch below only prints it.
                document.putProperties(properties);
            }
            else
            {
                // getDocument returns an unsaved document for the id; it exists in the database
                // only after the revision below is saved.
                document = database.getDocument(docid);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("type", ACTION_CHECKIT_TYPE);

                properties.put("createtimedisplaystr", actiondata.getCreatetimestr());
                // Times are stored as strings; createtimelocallongstr becomes the key the views
                // sort on.
                properties.put("createtimelocallongstr", actiondata.getCreatetimelong().toString());
                properties.put("createtimeserverlongstr", "0");
                properties.put("card_docid", actiondata.getCard_docid());
                // Every flag is first written false, so the view filters, which read all of them,
                // find each field present; the switch then sets only the one for this action.
                properties.put("likecheckit", false);
                properties.put("savecheckit", false);
                properties.put("commentcheckit", false);
                properties.put("samequestioncheckit", false);
                properties.put("answercheckit", false);
                properties.put("cooperatecheckit", false);
                properties.put("investcheckit", false);
                properties.put("reportcheckit", false);
                properties.put("joincheckit", false);
                properties.put("feesupportcheckit", false);
                properties.put("enrollcheckit", false);

                switch (actiondata.getActiontype())
                {
                    case ACTION_LIKE:
                        properties.put("likecheckit", checkitflag);
                        break;
                    case ACTION_SAVE:
                        properties.put("savecheckit", checkitflag);
                        break;
                    case ACTION_COMMENT:
                        properties.put("commentcheckit", checkitflag);
                        break;
                    case ACTION_SAMEQUESTION:
                        properties.put("samequestioncheckit", checkitflag);
                        break;
                    case ACTION_ANSWER:
                        properties.put("answercheckit", checkitflag);
                        break;
                    case ACTION_COOPERATE:
                        properties.put("cooperatecheckit", checkitflag);
                        break;
                    case ACTION_INVEST:
                        properties.put("investcheckit", checkitflag);
                        break;
                    case ACTION_REPORT:
                        properties.put("reportcheckit", checkitflag);
                        break;
                    case ACTION_JOIN:
                        properties.put("joincheckit", checkitflag);
                        break;
                    case ACTION_FEESUPPORT:
                        properties.put("feesupportcheckit", checkitflag);
                        break;
                    case ACTION_ENROLL:
                        properties.put("enrollcheckit", checkitflag);
                        break;
                }

                UnsavedRevision newRevision = document.createRevision();
                newRevision.setProperties(properties);
                // If another writer created the same id meanwhile, save throws and the exception
                // is only printed.
                newRevision.save();
            }
        }
        catch (CouchbaseLiteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an unrun query over the documents whose savecheckit flag is true, newest first by
     * local creation time.
     */
    public static Query querySaveCheckit(Database database)
    {
        View view = database.getView(SAVE_CHECKIT_VIEW);
        // The map is set only when this view has none yet, so repeated calls reuse it. The version
        // string passed with it makes Couchbase Lite rebuild the index when changed; altering the
        // map logic without changing it keeps old rows.
        if (view.getMap() == null)
        {
            view.setMap(new Mapper()
            {
                @Override
                public void map(Map<String, Object> document, Emitter emitter)
                {
                    // The type check runs first, so documents of other kinds never reach
                    // isSaveCheckit.
                    if (ACTION_CHECKIT_TYPE.equals(document.get("type")) && isSaveCheckit(document))
                    {
                        // The whole document is the row value, so rows carry every flag without a
                        // second read.
                        emitter.emit(document.get("createtimelocallongstr"), document);
                    }
                }
            }, "3");
        }
        Query query = view.createQuery();
        // Keys are strings, so descending order is text order: "900" sorts above "1000". Order
        // follows time only while the values have equal length.
        query.setDescending(true);
        return query;
    }

    /**
     * Expects a savecheckit field; every document created by saveCheckit has one, because creation
     * writes all eleven flags.
     */
    private static boolean isSaveCheckit(Map<String, Object> properties)
    {
        Boolean needcheckitfalg = Boolean.valueOf(true);
        if (properties.get("savecheckit").equals(needcheckitfalg))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Selects cards with any flag other than savecheckit set, under its own view name and version,
     * newest first.
     */
    public static Query queryInteractiveCheckit(Database database)
    {
        View view = database.getView(INTERACTIVE_CHECKIT_VIEW);
        if (view.getMap() == null)
        {
            view.setMap(new Mapper()
            {
                @Override
                public void map(Map<String, Object> document, Emitter emitter)
                {
                    if (ACTION_CHECKIT_TYPE.equals(document.get("type")) && isInteractiveCheckit(document))
                    {
                        emitter.emit(document.get("createtimelocallongstr"), document);
                    }
                }
            }, "4");
        }
        Query query = view.createQuery();
        query.setDescending(true);
        return query;
    }

    /**
     * True when any of the ten flags other than savecheckit is true; the || chain stops at the
     * first true flag. Each checked field must be present, since a missing one makes get return
     * null.
     */
    private static boolean isInteractiveCheckit(Map<String, Object> properties)
    {
        Boolean needcheckitfalg = Boolean.valueOf(true);
        if (properties.get("likecheckit").equals(needcheckitfalg) || properties.get("commentcheckit").equals(needcheckitfalg)
                || properties.get("samequestioncheckit").equals(needcheckitfalg) || properties.get("answercheckit").equals(needcheckitfalg)
                || properties.get("cooperatecheckit").equals(needcheckitfalg) || properties.get("investcheckit").equals(needcheckitfalg)
                || properties.get("reportcheckit").equals(needcheckitfalg) || properties.get("joincheckit").equals(needcheckitfalg)
                || properties.get("feesupportcheckit").equals(needcheckitfalg) || properties.get("enrollcheckit").equals(needcheckitfalg))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
