package com.bellebex.main.dataobject;

/**
 * Fee support Action
 */

public class CAAFeeSupportData extends CACommonActionData {
    private String text;

    /**
     * Fixed to ACTION_FEESUPPORT. docId names the card, not this action.
     */
    public CAAFeeSupportData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_FEESUPPORT);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
