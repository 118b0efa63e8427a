/*
 * Holds display fields, three counters and two document ids for one contact. Each field is read
 * and written through a plain getter and setter, with no validation and no derived values, so
 * whatever a caller stores is returned unchanged.
 */
package com.bellebex.main.dataobject;

public class CDCommonAddressData {
    //本质是一个对方的profile
    private String identityid;
    private String user_id;
    private String bigphotopathsmall;
    private String calling;
    private String description;
    /**
     * The counts are boxed Integers with no initial value, so they stay null until set; unboxing
     * one into an int before it is set throws NullPointerException.
     */
    private Integer meetingnum;
    private Integer calltonum;
    private Integer callmenum;
    /**
     * Document ids are stored exactly as given; this class does not check that they exist or that
     * they match the identity id above.
     */
    private String hello_doc_id;
    private String friend_doc_id;
    private String hello_identity_docid;
    private String friend_identity_docid;

    public String getIdentityid() {
        return identityid;
    }

    public void setIdentityid(String identityid) {
        this.identityid = identityid;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getBigphotopathsmall() {
        return bigphotopathsmall;
    }

    public void setBigphotopathsmall(String bigphotopathsmall) {
        this.bigphotopathsmall = bigphotopathsmall;
    }

    public String getCalling() {
        return calling;
    }

    public void setCalling(String calling) {
        this.calling = calling;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getMeetingnum() {
        return meetingnum;
    }

    public void setMeetingnum(Integer meetingnum) {
        this.meetingnum = meetingnum;
    }

    public Integer getCalltonum() {
        return calltonum;
    }

    public void setCalltonum(Integer calltonum) {
        this.calltonum = calltonum;
    }

    public Integer getCallmenum() {
        return callmenum;
    }

    public void setCallmenum(Integer callmenum) {
        this.callmenum = callmenum;
    }

    public String getHello_doc_id() {
        return hello_doc_id;
    }

    public void setHello_doc_id(String hello_doc_id) {
        this.hello_doc_id = hello_doc_id;
    }

    public String getFriend_doc_id() {
        return friend_doc_id;
    }

    public void setFriend_doc_id(String friend_doc_id) {
        this.friend_doc_id = friend_doc_id;
    }
}
