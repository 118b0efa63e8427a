/*
 * Card data that shares another card: the constructor tags it "card_share", stores the referenced
 * card id and copies the identity id, user id and identity type from the given identity record.
 */
package com.bellebex.main.dataobject;

public class CCShareCardData extends CCCommonCardData{
    public CCShareCardData(ProfileData profiledata, CICommonIdentityData ciCommonIdentityData, String referid) {
        this.setCardtype("card_share");
        this.setRefer_card_id(referid);
        this.setIdentity_id(ciCommonIdentityData.getIdentityid());
        this.setUser_id(ciCommonIdentityData.getUser_id());
        this.setIdentity_type(ciCommonIdentityData.getIdentitytype());

    }
    private String refer_card_id;
    public String getRefer_card_id() {
        return refer_card_id;
    }

    public void setRefer_card_id(String refer_card_id) {
        this.refer_card_id = refer_card_id;
    }

}
