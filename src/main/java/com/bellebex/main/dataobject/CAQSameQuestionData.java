/*
 * Same-question action: super stamps the creation time, then the same-question type, the acting
 * identity and the target card id are set.
 */
package com.bellebex.main.dataobject;

/**
 * Same Question action data structure
 */

public class CAQSameQuestionData extends CACommonActionData {
    public CAQSameQuestionData(CICommonIdentityData identity, String docId)
    {
        super();
        this.setActiontype(ACTION_TYPE.ACTION_SAMEQUESTION);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }
}
