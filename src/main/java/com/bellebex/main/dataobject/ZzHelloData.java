/*
 * Record of hellos from a sender user to a receiver user, with a count, a document id, the
 * creation time as a string and in milliseconds, and a last-update time. The constructor stamps
 * the creation and last-update times from the same Calendar, so they start equal.
 */
package com.bellebex.main.dataobject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZzHelloData {
    //此次的资料记录由哪几个属性组成
    private Long   lastupdatetimelong;
    /**
     * Primitive int, so a new record starts at 0 rather than null.
     */
    private int hellonum;
    private String createtimestr;
    private Long   createtimelong;
    private String sayhello_user_id;//（发送者）谁发的Hello
    private String helloto_user_id;//（接收者）发给谁Say
    /**
     * Null until set; the constructor does not assign a document id.
     */
    private String doc_id;

    public ZzHelloData() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar a_nowcal = GregorianCalendar.getInstance();
        String a_timestr = df.format(a_nowcal.getTime());
        long a_timelong = a_nowcal.getTimeInMillis();

        this.setCreatetimestr(a_timestr);
        this.setCreatetimelong(a_timelong);
        this.setLastupdatetimelong(a_timelong);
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

    public String getHelloto_user_id() {
        return helloto_user_id;
    }

    public void setHelloto_user_id(String helloto_user_id) {
        this.helloto_user_id = helloto_user_id;
    }

    public String getSayhello_user_id() {
        return sayhello_user_id;
    }

    public void setSayhello_user_id(String sayhello_user_id) {
        this.sayhello_user_id = sayhello_user_id;
    }

    public String getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }

    public int getHellonum() {
        return hellonum;
    }

    public void setHellonum(int hellonum) {
        this.hellonum = hellonum;
    }

    public Long getLastupdatetimelong() {
        return lastupdatetimelong;
    }

    public void setLastupdatetimelong(Long lastupdatetimelong) {
        this.lastupdatetimelong = lastupdatetimelong;
    }
}
