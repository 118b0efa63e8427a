/*
 * Record of one user meeting another, with both user ids in plain and md5 form and the creation
 * time as a string and in milliseconds. Unlike the friend and hello records it has no document id
 * field.
 */
package com.bellebex.main.dataobject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZzMeetingData {
    //此次的资料记录由哪几个属性组成
    private String user_id;//谁 明文
    /**
     * Stored as given; the class does not hash user_id, so the caller keeps each md5 field
     * consistent with its plain id.
     */
    private String user_id_md5;//谁 md5化
    private String meeting_userid;//见的谁 明文
    private String meeting_userid_md5;//见的谁 md5化
    private String createtimestr;
    private Long   createtimelong;
    public ZzMeetingData() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // One Calendar reading feeds both time fields, so createtimestr and createtimelong name
        // the same instant; later setters can change either one alone.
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

    public String getMeeting_userid() {
        return meeting_userid;
    }

    public void setMeeting_userid(String meeting_userid) {
        this.meeting_userid = meeting_userid;
    }

    public String getMeeting_userid_md5() {
        return meeting_userid_md5;
    }

    public void setMeeting_userid_md5(String meeting_userid_md5) {
        this.meeting_userid_md5 = meeting_userid_md5;
    }

    public String getUser_id_md5() {
        return user_id_md5;
    }

    public void setUser_id_md5(String user_id_md5) {
        this.user_id_md5 = user_id_md5;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
