/*
 * Holds a social identity's nickname, woorman, interest and slogan as public strings with plain
 * getters and setters. The constructor sets the type to SOCIAL through the parent's setter and
 * leaves all four fields null until they are set.
 */
package com.bellebex.main.dataobject;

/**
 * Social identity. The four card fields are public because IdentityStore reads them directly.
 * woorman is "1" or "0".
 */
public class CISocialIdentityData extends CICommonIdentityData {
    public String nickname;
    public String woorman;
    public String interest;
    public String slogan;

    public CISocialIdentityData() {
        super();
        this.setIdentitytype(IDENTITY_TYPE.SOCIAL);
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getWoorman() {
        return woorman;
    }

    public void setWoorman(String woorman) {
        this.woorman = woorman;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }
}
