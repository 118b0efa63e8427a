/*
 * Prunes the database passed as the task's first parameter on a background thread. When it holds
 * more than 40 identities, it walks the ids that IdentityStore.listOfflineUserIds returns for
 * argument 40. For each of them it deletes every card that has no checkit document, together with
 * that card's actions. The identity itself is deleted only when none of its cards still has a
 * checkit document, and the task returns true whenever it finishes.
 */
package info.calraro.service.database.services;

import android.os.AsyncTask;

import com.bellebex.main.action.ActionCheckitStore;
import com.bellebex.main.action.CardActionStore;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.action.IdentityStore;
import com.couchbase.lite.Database;

import java.util.ArrayList;
import java.util.List;

public class CleanOldData extends AsyncTask<Database, Void, Boolean>{
    @Override
    protected Boolean doInBackground(Database... params) {
        // Only params[0] is read, so execute must be given at least one database, otherwise this
        // throws ArrayIndexOutOfBoundsException.
        final Database idatabase = params[0];
        List<String> userIdList=new ArrayList<>();
        if (IdentityStore.countIdentities(idatabase)>40) {//when there are more than 40 people
            userIdList = IdentityStore.listOfflineUserIds(idatabase, 40);
            for (String userId:userIdList) {
                // Reset for each user, so one checked card keeps only that user's identity.
                Boolean flag=false;
                List<String> cardIds = CardDocumentStore.getCardIdsByUserId(idatabase, userId, 999999);
                for (String cardId:cardIds) {
                    // cards without a checkit document are removed with their actions
                    if (ActionCheckitStore.getCheckitDocument(idatabase, cardId)==null) {
                        // Actions are deleted before the card document they belong to.
                        CardActionStore.deleteByDocId(idatabase, cardId);
                        CardDocumentStore.deleteCardDocument(idatabase,cardId);
                    }else {
                        flag=true;
                    }
                }
                // the identity is kept while any of its cards is still checked
                if (!flag) {
                    IdentityStore.deleteIdentity(idatabase,userId);
                }
            }
        }
        return true;
    }
}
