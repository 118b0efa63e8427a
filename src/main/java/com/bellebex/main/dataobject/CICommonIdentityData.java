/*
 * Serializable record for one identity of a user: its id, owning user id, type, two history
 * document ids, photo paths and strings in full and small sizes, and its creation time. The
 * constructor stamps the creation time in two forms and marks the identity as not default; every
 * other field starts null until set. The identity type can be read and written through two
 * accessor pairs, getIdentitytype/setIdentitytype and getIdentity_type/setIdentity_type, which
 * share one field.
 */
package com.bellebex.main.dataobject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CICommonIdentityData implements Serializable {

    /**
     * The two kinds of identity, held in identitytype; Java serialization writes enum constants by
     * name, so renaming a constant breaks reading stored objects.
     */
    public enum IDENTITY_TYPE{
        SOCIAL,
        BUSINESS
    }
    //①当前对象格式:
    // [用(哪个)身份]标识：identityid；[属于(哪个)用户]标识：user_id；
    // [此身份对应的自己的(两个)历史文档]标识：hello_docid 和 friend_docid;
    // [此(设置的)身份类型]标识：identitytype；
    // [此身份的(默认)头像(原图)]标识：bigphotorespath ；[此身份的(默认)头像(大图)]标识：bigphotostr；
    // [此身份的(默认)头像(缩略图)]标识：bigphotorespathsmall ；[此身份的(默认)头像(缩略图)]标识：bigphotostrsmall；
    // ②设置此身份时的时间：createtimestr(字串形式) 和 createtimelong(长整型形式)；

    private String identityid;
    private String hello_docid;
    private String friend_docid;
    private IDENTITY_TYPE identitytype;

    private String user_id;
    private String bigphotorespath;
    private String bigphotostr;
    private String bigphotorespathsmall;
    private String bigphotostrsmall;
    //基本都是取当前时间
    private String createtimestr;
    /**
     * Boxed Long; it is null only if later set to null, because the constructor always fills it.
     */
    private Long   createtimelong;


    public CICommonIdentityData() {
        //给创建时间默认值
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Both the string and the long are taken from this one Calendar, so they describe the same
        // instant to the millisecond.
        Calendar a_nowcal = GregorianCalendar.getInstance();
        String a_timestr = df.format(a_nowcal.getTime());
        long a_timelong = a_nowcal.getTimeInMillis();

        this.setCreatetimestr(a_timestr);
        this.setCreatetimelong(a_timelong);
        // The deprecated flag starts false rather than null, so getIsdefault returns a value on a
        // newly built object.
        this.isdefault=false;
    }



    @Deprecated
    private Boolean isdefault;


    public IDENTITY_TYPE getIdentitytype() {
        return identitytype;
    }

    public void setIdentitytype(IDENTITY_TYPE identitytype) {this.identitytype = identitytype;}
    public String getCreatetimestr() {
        return createtimestr;
    }

    public void setCreatetimestr(String createtimestr) {
        this.createtimestr = createtimestr;
    }

    public Long getCreatetimelong() {
        return createtimelong;
    }

    public void setCreatetimelong(Long createtimelong) {
        this.createtimelong = createtimelong;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Boolean getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(Boolean isdefault) {
        this.isdefault = isdefault;
    }

    public String getBigphotorespath() {
        return bigphotorespath;
    }

    public void setBigphotorespath(String bigphotorespath) {
        this.bigphotorespath = bigphotorespath;
    }

    public String getBigphotostr() {
        return bigphotostr;
    }

    public void setBigphotostr(String bigphotostr) {
        this.bigphotostr = bigphotostr;
    }

    public String getIdentityid() {
        return identityid;
    }

    public void setIdentityid(String identityid) {
        this.identityid = identityid;
    }

    public String getBigphotorespathsmall() {
        return bigphotorespathsmall;
    }

    public void setBigphotorespathsmall(String bigphotorespathsmall) {
        this.bigphotorespathsmall = bigphotorespathsmall;
    }

    /**
     * Second accessor pair for identitytype; a value set through either name is read back by both.
     */
    public IDENTITY_TYPE getIdentity_type() {
        return identitytype;
    }

    public void setIdentity_type(IDENTITY_TYPE identity_type) {
        this.identitytype = identity_type;
    }

    public String getBigphotostrsmall() {
        return bigphotostrsmall;
    }

    public void setBigphotostrsmall(String bigphotostrsmall) {
        this.bigphotostrsmall = bigphotostrsmall;
    }

    public String getHello_docid() {
        return hello_docid;
    }

    public void setHello_docid(String hello_docid) {
        this.hello_docid = hello_docid;
    }

    public String getFriend_docid() {
        return friend_docid;
    }

    public void setFriend_docid(String friend_docid) {
        this.friend_docid = friend_docid;
    }
}
