package com.bellebex.main.dataobject;

/**
 * Answer Action
 */

public class CAQAnswerData extends CACommonActionData {
    private String text;

    /**
     * Fixed to ACTION_ANSWER. docId names the card, not this action.
     */
    public CAQAnswerData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_ANSWER);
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
