/*
 * Records card actions in two Couchbase Lite databases taken from CouchbaseManager in init: the
 * personal iHello and the shared allHello. toggleCardAction flips an action in each database
 * independently, updates the count document in allHello only, and reports through a Callback.
 * syncAction removes the personal copy and flips the action entry on the shared card document. The
 * query methods take their Database as a parameter and use no instance state.
 */
package com.bellebex.main.service.cardaction;

import android.content.Context;

import com.bellebex.main.action.ActionCheckitStore;
import com.bellebex.main.action.ActionNumberStore;
import com.bellebex.main.action.CardActionStore;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.data.BaseService;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CACommonActionData;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import info.calraro.MyApp;
import info.calraro.log.CoreLogWriter;
import info.calraro.modules.CouchbaseManager;

import java.util.List;

public class CardActionServiceImpl extends BaseService implements CardActionService {

    private static final String TAG = "CardActionDocImpl";

    private Database iHello;

    private Database allHello;

    private Context context;

    public CardActionServiceImpl() {

    }

    /**
     * callback must be non-null, because it is invoked on every path, including failure.
     */
    @Override
    public void toggleCardAction(CACommonActionData cacCommonActionData, Callback callback) {


        // 个人日记本动作[CRUD]
        Boolean updateStatus = false;
        String failureMessage = "";
        try {
            // Each database's checked state is read separately, so if the two disagree, one side
            // deletes while the other adds.
            if (CardDocumentStore.isActionChecked(this.iHello, cacCommonActionData.getCard_docid(), cacCommonActionData.getActiontype())) {
                CardActionStore.deleteCardAction(this.iHello, cacCommonActionData);
                ActionCheckitStore.saveCheckit(this.iHello, cacCommonActionData, false);
            } else {
                // Create action
                Document document = CardActionStore.saveCardAction(this.iHello, cacCommonActionData, true);
                ActionCheckitStore.saveCheckit(this.iHello, cacCommonActionData, true);
                //save
                cacCommonActionData.setAction_docid(document.getId());

            }


            //数据同步[CRUD]
            if (CardDocumentStore.isActionChecked(this.allHello, cacCommonActionData.getCard_docid(), cacCommonActionData.getActiontype())) {
                CardActionStore.deleteCardAction(this.allHello, cacCommonActionData);
                ActionCheckitStore.saveCheckit(this.allHello, cacCommonActionData, false);
                // The count document is adjusted in allHello only; iHello keeps just the action
                // and its checkit state.
                ActionNumberStore.updateNumberDocument(this.allHello, cacCommonActionData, false);//统计列表更新
                callback.onDelSuccess();
                updateStatus = true;
            } else {
                CardActionStore.saveCardAction(this.allHello, cacCommonActionData, true);
                ActionCheckitStore.saveCheckit(this.allHello, cacCommonActionData, true);
                ActionNumberStore.updateNumberDocument(this.allHello, cacCommonActionData, true);//统计列表更新
                callback.onAddSuccess();
                updateStatus = true;
            }

        } catch (CouchbaseLiteException e) {

            e.printStackTrace();
            CoreLogWriter.logException(e);
            updateStatus = false;
            failureMessage = "动作更新失败";
        } finally {
            // Callbacks fire in this order: onAddSuccess or onDelSuccess, then onFinish, then
            // either onSuccess with onSuccessReturn or onFailure. Exceptions other than
            // CouchbaseLiteException still pass through here with updateStatus false, so onFinish
            // and onFailure fire before such an exception propagates.
            callback.onFinish();


            if (updateStatus) {

                callback.onSuccess();
                callback.onSuccessReturn(cacCommonActionData.getAction_docid());
                // Every successful toggle appends the card doc id to the app-wide
                // MyApp.stringList.
                MyApp.stringList.add(cacCommonActionData.getCard_docid());
            } else {
                callback.onFailure(failureMessage);
            }
        }
    }

    @Override
    public void syncAction(CACommonActionData cacCommonActionData) {


        try {
            Boolean deleteStatus = false;

            // The personal copy is deleted only when both the card document and the action
            // document exist in iHello. A null id throws here and is swallowed by the catch below.
            if (this.iHello.getExistingDocument(cacCommonActionData.getCard_docid().toString()) != null &&
                    this.iHello.getExistingDocument(cacCommonActionData.getAction_docid().toString()) != null) {

                // 删除自己日记的动作
                // delete doc
                CardActionStore.deleteCardAction(this.iHello, cacCommonActionData);
            }

            // In allHello the action is removed from the card if the user has already acted on it,
            // and is added otherwise.
            if (CardDocumentStore.hasUserActed(this.allHello,cacCommonActionData.getCard_docid(), cacCommonActionData)) {
                CardDocumentStore.removeActionFromCard(this.allHello,cacCommonActionData.getCard_docid(), cacCommonActionData);
            } else {
                // add
                CardDocumentStore.addActionToCard(this.context,this.allHello,cacCommonActionData.getCard_docid(), cacCommonActionData, true);
                deleteStatus = true;
            }

        } catch (Exception e) {
            // Errors are only printed, and the caller receives no result or callback.
            e.printStackTrace();
            Boolean updateStatus = false;

        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        // Both databases come from the CouchbaseManager instance for this Context.
        iHello = CouchbaseManager.getInstance(context).getiHello();
        allHello = CouchbaseManager.getInstance(this.context).getAllHello();

    }


    @Override
    public List<String> getActionDocIds(Database db, String card_docid) {
        // Uses the Database passed in rather than iHello or allHello, so it works without init.
        return CardActionStore.listOwnDocIds(db, card_docid);
    }

    @Override
    public int countActions(Database db, String action_type) {

        return CardActionStore.countByEndSmallTs(db, action_type);
    }
}
