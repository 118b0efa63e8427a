/*
 * Declares card reads against Couchbase Lite databases: a card by id, card id lists filtered by
 * category and status or by user, comments with comment and like counts, typed question, project,
 * activity and message cards, and a user's identity. Every query except getCard takes the Database
 * to read as a parameter, and refreshCard reports its outcome through a Callback.
 */
package com.bellebex.main.card.impl;

import android.content.Context;

import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.couchbase.lite.Database;

import java.util.List;

/**
 * ServiceFactory returns a new CardDocImpl for this interface.
 */
public interface CardService extends ServiceContract{

    void init(Context c);

    /**
     * simply query by ID
     * @param cardId
     * @return
     */
    CCCommonCardData getCard(String cardId);

    /**
     * query document
     */
    List<String> getCardIds(Database db, String category, int status);
    /**
     * query comments by cardid
     * @param cardId
     * @return
     */
    List<CASocialCommentData> getComments(Database db,String cardId);

    /**
     * count comments
     * @param cardId
     */
    int countComments(Database db,String cardId);

    /**
     * count likes  only
     * @param cardId
     */
    int countLikes(Database db,String cardId);

    /**
     * @param card
     */
    void refreshCard(CCCommonCardData card, Callback callback);

    /**
     * Each typed getter reads the card with the given id from the Database passed in.
     */
    CCQuestionCardData getQuestionCard(Database  database, String cardId);

    CCProjectCardData getProjectCard(Database database,String cardId);

    CCActivityCardData getActivityCard(Database database,String cardId);

    CCMessageCardData getMessageCard(Database database,String cardId);

    List<String> getCardIdsByUser(Database database,String userId);

    CICommonIdentityData getIdentity(Database database,String userId);
}
