/*
 * Save action: super stamps the creation time, then the ACTION_SAVE type, the identity and the
 * card id are set.
 */
package com.bellebex.main.dataobject;

/**
 * Social Favorite Action Data
 */

public class CASocialFavoriteData extends CACommonActionData {
    public CASocialFavoriteData(CICommonIdentityData identity, String docId)
    {
        super();
        this.setActiontype(ACTION_TYPE.ACTION_SAVE);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
