/*
 * Serializable base for user actions on cards, holding the action type, the acting identity, the
 * target card id, an action id and a creation timestamp kept both as text and as epoch
 * milliseconds. Each subclass constructor calls the no-argument constructor to stamp the time,
 * then fills in type, identity and card id. The action id stays null until inputActionID is
 * called.
 */
package com.bellebex.main.dataobject;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * Common Action Data Model
 */

public class CACommonActionData implements Serializable {

    private String action_docid;
    private ACTION_TYPE actiontype;
    private CICommonIdentityData identityData = null;
    private String createtimestr;
    private Long createtimelong;
    private String card_docid;

    public CACommonActionData()
    {
        // The quoted 'Z' is literal text, and with no time zone set SimpleDateFormat formats in
        // the default zone.
        SimpleDateFormat timestampformat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Both the text and the millisecond value come from this one Calendar reading, so they
        // describe the same instant.
        java.util.Calendar cal=java.util.GregorianCalendar.getInstance();
        String timedisplay=timestampformat.format(cal.getTime());
        Long timelong=cal.getTimeInMillis();
        this.setCreatetimestr(timedisplay);
        this.setCreatetimelong(timelong);

    }
    public CICommonIdentityData getIdentityData() {
        return identityData;
    }

    public void setIdentityData(CICommonIdentityData identityData) {
        this.identityData = identityData;
    }

    /**
     * Alias for setCard_docid; subclasses use it to record the target card.
     */
    public void inputCardID(String cardDocId)
    {
        this.setCard_docid(cardDocId);
    }

    public void inputActionID(String actionDocid)
    {
        this.setAction_docid(actionDocid);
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

    public String getCard_docid() {
        return card_docid;
    }

    public void setCard_docid(String card_docid) {
        this.card_docid = card_docid;
    }

    public ACTION_TYPE getActiontype() {
        return actiontype;
    }

    public void setActiontype(ACTION_TYPE actiontype) {
        this.actiontype = actiontype;
    }

    public String getAction_docid() {
        return action_docid;
    }

    public void setAction_docid(String action_docid) {
        this.action_docid = action_docid;
    }
    public enum  ACTION_TYPE
    {
        ACTION_COMMENT,
        ACTION_LIKE,
        ACTION_SAVE,
        ACTION_SHARE,
        ACTION_ASKSOMEBODY,
        ACTION_SAMEQUESTION,
        ACTION_ANSWER,
        ACTION_INVEST,
        ACTION_REPORT,
        ACTION_COOPERATE,
        ACTION_JOIN,
        ACTION_FEESUPPORT,
        ACTION_ENROLL
    }


}
