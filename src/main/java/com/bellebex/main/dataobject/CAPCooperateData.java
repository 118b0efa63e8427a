/*
 * Cooperate action: super stamps the creation time, then the cooperate type, the acting identity
 * and the target card id are set.
 */
package com.bellebex.main.dataobject;

/**
 * Cooperate Action
 */

public class CAPCooperateData extends CACommonActionData {
    public CAPCooperateData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_COOPERATE);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
