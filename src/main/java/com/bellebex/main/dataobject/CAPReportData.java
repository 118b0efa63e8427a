/*
 * Report action: the creation time comes from super, then the report type, identity and card id
 * are set.
 */
package com.bellebex.main.dataobject;

/**
 * Report Action
 */

public class CAPReportData extends CACommonActionData {
    public CAPReportData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_REPORT);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
