/*
 * Ask-somebody action that, besides the usual timestamp, type, identity and card id, carries a
 * list of the identities being asked.
 */
package com.bellebex.main.dataobject;

import java.util.List;

/**
 * Ask Somebody action data structure
 */

public class CAQAskSomebodyData extends CACommonActionData {
    public CAQAskSomebodyData(CICommonIdentityData identity, String docId)
    {
        super();
        this.setActiontype(ACTION_TYPE.ACTION_ASKSOMEBODY);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
    /**
     * Null until setSomebodylist is called; the constructor does not create a list.
     */
    private List<CICommonIdentityData> somebodylist;

    public List<CICommonIdentityData> getSomebodylist() {
        return somebodylist;
    }

    public void setSomebodylist(List<CICommonIdentityData> somebodylist) {
        this.somebodylist = somebodylist;
    }
}
