package com.bellebex.main.dataobject;

/**
 * Message card. Both constructors set the card type to "card_message".
 */
public class CCMessageCardData extends CCCommonCardData {
    private String text;

    public CCMessageCardData(){
        super();
        this.setCardtype("card_message");
    }

    /**
     * profiledata is not read. identity must be non-null; its id, user id and type are copied onto
     * the card, and the text starts empty.
     */
    public CCMessageCardData(ProfileData profiledata, CICommonIdentityData identity) {
        super();
        this.setCardtype("card_message");
        this.setIdentity_id(identity.getIdentityid());
        this.setUser_id(identity.getUser_id());
        this.setIdentity_type(identity.getIdentitytype());
        this.setText("");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
