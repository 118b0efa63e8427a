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
        final Database idatabase = params[0];
        List<String> userIdList=new ArrayList<>();
        if (IdentityStore.countIdentities(idatabase)>40) {//when there are more than 40 people
            userIdList = IdentityStore.listOfflineUserIds(idatabase, 40);
            for (String loop:userIdList) {
                Boolean flag=false;
                List<String> cardIds = CardDocumentStore.getCardIdsByUserId(idatabase, loop, 999999);
                for (String loop2:cardIds) {
                    // cards without a checkit document are removed with their actions
                    if (ActionCheckitStore.getCheckitDocument(idatabase, loop2)==null) {
                        CardActionStore.deleteByDocId(idatabase, loop2);
                        CardDocumentStore.deleteCardDocument(idatabase,loop2);
                    }else {
                        flag=true;
                    }
                }
                // the identity is kept while any of its cards is still checked
                if (!flag) {
                    IdentityStore.deleteIdentity(idatabase,loop);
                }
            }
        }
        return true;
    }
}
