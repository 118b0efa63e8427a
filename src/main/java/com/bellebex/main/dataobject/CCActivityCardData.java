/*
 * Activity card model that adds a name, time, location, fee description and text to the common
 * card fields. It also holds counters and lists for fee-support and enroll actions, and an enroll
 * flag. The no-argument constructor only sets the card type, leaving these fields null. The
 * two-argument constructor copies owner fields from an identity and starts every added field
 * empty, at zero or false.
 */
package com.bellebex.main.dataobject;

import java.util.ArrayList;

/**
 * Activity Card
 */

public class CCActivityCardData extends CCCommonCardData {


    /**
     * Suits filling in every field through setters afterwards, since the added strings, counters
     * and lists start null.
     */
    public CCActivityCardData()
    {
        super();
        this.setCardtype("card_activity");
    }

    /**
     * The identity must be non-null, as its id, user id and type are read at once; card_id stays
     * null.
     */
    public CCActivityCardData(ProfileData pfdt, CICommonIdentityData identity)
    {
        super();
        this.setCardtype("card_activity");
        this.setIdentity_id(identity.getIdentityid());
        this.setUser_id(identity.getUser_id());
        this.setIdentity_type(identity.getIdentitytype());
        this.setActivityname("");
        this.setActivitytime("");
        this.setLocation("");
        this.setDesoffee("");
        this.setText("");

        // Counts are kept apart from the lists; nothing in this class updates one when the other
        // changes.
        this.setFeesupportnumber(0);
        this.setInvitesomebodynumber(0);
        this.setEnrollnumber(0);
        this.enrollcheckit = false;
        this.setFeesupportlist(new ArrayList<CAAFeeSupportData>());
        this.setEnrolllist(new ArrayList<CAAEnrollData>());

    }
    private String activityname;
    private String activitytime;
    private String location;
    private String desoffee;
    private String text;

    public String getActivityname() {
        return activityname;
    }

    public void setActivityname(String activityname) {
        this.activityname = activityname;
    }

    public String getActivitytime() {
        return activitytime;
    }

    public void setActivitytime(String activitytime) {
        this.activitytime = activitytime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDesoffee() {
        return desoffee;
    }

    public void setDesoffee(String desoffee) {
        this.desoffee = desoffee;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Boxed Integers, so they are null after the no-argument constructor, and unboxing them then
     * throws NullPointerException.
     */
    private Integer feesupportnumber;
    private Integer invitesomebodynumber;
    private Integer enrollnumber;

    public Integer getFeesupportnumber() {
        return feesupportnumber;
    }

    public void setFeesupportnumber(Integer feesupportnumber) {
        this.feesupportnumber = feesupportnumber;
    }

    public Integer getInvitesomebodynumber() {
        return invitesomebodynumber;
    }

    public void setInvitesomebodynumber(Integer invitesomebodynumber) {
        this.invitesomebodynumber = invitesomebodynumber;
    }

    public Integer getEnrollnumber() {
        return enrollnumber;
    }

    public void setEnrollnumber(Integer enrollnumber) {
        this.enrollnumber = enrollnumber;
    }

    /**
     * Setters store the given list reference as is.
     */
    private ArrayList<CAAFeeSupportData> feesupportlist;
    private ArrayList<CAAEnrollData> enrolllist;

    public ArrayList<CAAFeeSupportData> getFeesupportlist() {
        return feesupportlist;
    }

    public void setFeesupportlist(ArrayList<CAAFeeSupportData> feesupportlist) {
        this.feesupportlist = feesupportlist;
    }

    public ArrayList<CAAEnrollData> getEnrolllist() {
        return enrolllist;
    }

    public void setEnrolllist(ArrayList<CAAEnrollData> enrolllist) {
        this.enrolllist = enrolllist;
    }

    /**
     * Holds the Java default false until set, and the two-argument constructor sets it false
     * explicitly.
     */
    private boolean enrollcheckit;

    public boolean isEnrollcheckit() {
        return enrollcheckit;
    }

    public void setEnrollcheckit(boolean enrollcheckit) {
        this.enrollcheckit = enrollcheckit;
    }
}
