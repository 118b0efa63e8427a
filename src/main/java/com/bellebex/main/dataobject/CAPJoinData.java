/*
 * Join action: super records the creation time, then the join type, identity and card id are
 * filled in.
 */
package com.bellebex.main.dataobject;

/**
 * Join Action
 */

public class CAPJoinData extends CACommonActionData {
    public CAPJoinData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_JOIN);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
