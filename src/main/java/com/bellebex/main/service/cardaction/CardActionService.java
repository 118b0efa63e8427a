/*
 * Declares operations on card actions: toggling one on or off with Callback notification, syncing
 * one to the shared store, and reading action doc ids and action counts from a given Database.
 */
package com.bellebex.main.service.cardaction;

import android.content.Context;

import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CACommonActionData;
import com.couchbase.lite.Database;

import java.util.List;

public interface CardActionService extends ServiceContract{

    /**
     * Must run before toggleCardAction or syncAction, which in CardActionServiceImpl use the
     * databases opened here.
     */
    void init(Context context);
    /**
     * 更新动作状态
     * @param cacCommonActionData
     * @param callback
     */
    void toggleCardAction(CACommonActionData cacCommonActionData, Callback callback);
    /**
     * 内容同步到个人驻存空间
     * @param cacCommonActionData
     */
    void syncAction(CACommonActionData cacCommonActionData);

    /**
     * 根据card_docid 查询自己的ActionDocId列表
     * @param card_docid
     * @return
     */
    List<String> getActionDocIds(Database db,String card_docid);

    /**
     * 根据card_id 查询自己某个动作的总交互的数量
     * @param action_type
     * @return
     */
    int countActions(Database db,String action_type);

}
