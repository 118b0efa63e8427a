package com.bellebex.main.dataobject;

/**
 * Comment Action
 */

public class CASocialCommentData extends CACommonActionData {
    private String text;

    /**
     * Fixed to ACTION_COMMENT. docId names the card, not this action.
     */
    public CASocialCommentData(CICommonIdentityData identity, String docId){
        super();
        this.setActiontype(ACTION_TYPE.ACTION_COMMENT);
        this.setIdentityData(identity);
        this.inputCardID(docId);
    }

    /**
     * Also names this action's own document.
     */
    public CASocialCommentData(CICommonIdentityData identity, String docId, String actionDocId){
        this(identity, docId);
        this.inputActionID(actionDocId);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
