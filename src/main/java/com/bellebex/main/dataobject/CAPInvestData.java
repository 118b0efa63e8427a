/*
 * Invest action built like the other actions: timestamp from super, then the invest type, the
 * identity and the card id.
 */
package com.bellebex.main.dataobject;

/**
 * Invest Action
 */

public class CAPInvestData extends CACommonActionData {
    public CAPInvestData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_INVEST);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
