/*
 * Record of one user adding a friend, holding the adder's id, the friend's id in plain and md5
 * form, a document id and the creation time. The constructor stamps the time; all other fields
 * start null.
 */
package com.bellebex.main.dataobject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZzFriendData {
    //此次的资料记录由哪几个属性组成
    private String whoadd_userid;//谁加上的 明文
    private String friend_userid;//被朋友的朋友的好友 明文
    /**
     * Not computed from friend_userid here; the caller must set both so they stay in step.
     */
    private String friend_userid_md5;//被朋友的朋友的好友 md5化
    private String createtimestr;
    private Long   createtimelong;
    private String doc_id;

    public ZzFriendData() {
        // The formatter and Calendar are built fresh each time and give a string and a millisecond
        // count for the same instant, so the two time fields agree at construction.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar a_nowcal = GregorianCalendar.getInstance();
        String a_timestr = df.format(a_nowcal.getTime());
        long a_timelong = a_nowcal.getTimeInMillis();

        this.setCreatetimestr(a_timestr);
        this.setCreatetimelong(a_timelong);
    }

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

    public String getFriend_userid() {
        return friend_userid;
    }

    public void setFriend_userid(String friend_userid) {
        this.friend_userid = friend_userid;
    }

    public String getFriend_userid_md5() {
        return friend_userid_md5;
    }

    public void setFriend_userid_md5(String friend_userid_md5) {
        this.friend_userid_md5 = friend_userid_md5;
    }

    public String getWhoadd_userid() {
        return whoadd_userid;
    }

    public void setWhoadd_userid(String whoadd_userid) {
        this.whoadd_userid = whoadd_userid;
    }

    public String getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }
}
