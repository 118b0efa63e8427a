/*
 * Enrollment action whose constructor stamps the creation time through super, then sets the enroll
 * type, the identity and the card id.
 */
package com.bellebex.main.dataobject;

/**
 * Enroll Action on Activity Card
 */

public class CAAEnrollData extends CACommonActionData {
    public CAAEnrollData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_ENROLL);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
