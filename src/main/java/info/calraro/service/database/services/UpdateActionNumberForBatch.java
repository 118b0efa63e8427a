/*
 * Recounts the action totals for the current user's latest cards on a background thread. It reads
 * up to 9 card ids from the post database, params[0]. For each card it counts actions in the
 * action database, params[1], and writes the counts back with CardDocumentStore.updateCardCounts.
 * The card's "cardtype" property decides which data object is built and which extra counts are
 * filled. Save, comment and like counts are set for every type that is handled. A failed write is
 * printed and the loop moves on.
 */
package info.calraro.service.database.services;

import android.os.AsyncTask;

import com.bellebex.main.action.CardActionStore;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.List;

import info.calraro.MyApp;

/**
 * 更新动态中收藏、评论、赞等数字的业务流程
 * */
public class UpdateActionNumberForBatch extends AsyncTask<Database, Void, Boolean> {

    // 尝试把数字算起来
    @Override
    protected Boolean doInBackground(Database... params) {
        // Callers must pass the post database first and the action database second. With fewer
        // than two parameters, these lines throw ArrayIndexOutOfBoundsException.
        Database dbMyPost = params[0];
        Database dbAction = params[1];
        // 设置要查询多少数据
        int querynumber = 9;
        List<String> docidlist = CardDocumentStore.getCardIdsByUserId(dbMyPost, MyApp.profileData.getUser_id(), querynumber);
        // 获取动态的信息
        for (String docid : docidlist) {
            Document document = dbMyPost.getDocument(docid);
            // 先弄清楚动态的类型再开始工作
            Object cardtypeProperty = document.getProperty("cardtype");
            // A document without a cardtype property is skipped and does not stop the loop.
            if (cardtypeProperty == null) {
                continue;
            }
            String cardtype = cardtypeProperty.toString();
            CCCommonCardData cc = null;
            // A "card_project" card gets invest, report, cooperate and join counts plus the three
            // common ones, seven in all. A "card_message" card gets only the three common ones.
            switch (cardtype) {
                case "card_question":
                    CCQuestionCardData qcard = new CCQuestionCardData();
                    qcard.setSamequestionnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION));
                    qcard.setAnswerquestionnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_ANSWER));
                    cc = qcard;
                    break;
                case "card_project":
                    CCProjectCardData pcard = new CCProjectCardData();
                    pcard.setInvestnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_INVEST));
                    pcard.setReportnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_REPORT));
                    pcard.setCooperatenumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_COOPERATE));
                    pcard.setJoinnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_JOIN));
                    cc = pcard;
                    break;
                case "card_activity":
                    CCActivityCardData acard = new CCActivityCardData();
                    acard.setFeesupportnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT));
                    acard.setEnrollnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_ENROLL));
                    cc = acard;
                    break;
                case "card_message":
                    CCMessageCardData mcard = new CCMessageCardData();
                    cc = mcard;
                    break;
                default:
                    // An unknown type moves on to the next id, so cc is never null at the common
                    // setters below.
                    continue;
            }
            // Each count is its own countByActionType query, filtered by this card id and one
            // action type.
            cc.setSavenumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_SAVE));
            cc.setCommentnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_COMMENT));
            cc.setSupportnumber(CardActionStore.countByActionType(dbAction, docid, CACommonActionData.ACTION_TYPE.ACTION_LIKE));
            try {
                // Only this card's write is lost if it throws, and the remaining ids are still
                // processed.
                CardDocumentStore.updateCardCounts(dbMyPost, docid, cc);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

        }
        // Returns true even when some card updates failed.
        return true;
    }

}
