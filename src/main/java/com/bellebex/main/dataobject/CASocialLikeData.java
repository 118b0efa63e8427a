/*
 * Like action: super stamps the creation time, then the like type, identity and card id are set.
 */
package com.bellebex.main.dataobject;

public class CASocialLikeData extends CACommonActionData {
    public CASocialLikeData(CICommonIdentityData identity, String docId)
    {
        super();
        this.setActiontype(ACTION_TYPE.ACTION_LIKE);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
