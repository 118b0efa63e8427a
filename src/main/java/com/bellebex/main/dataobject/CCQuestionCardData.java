/*
 * Card data for a question: it tags itself with the card type "card_question" through the
 * inherited setter and carries the question text, three counters and two lists of same-question
 * and answer records. The second constructor copies the identity id, user id and identity type
 * from a CICommonIdentityData, starts all three counters at zero and creates both lists empty. The
 * no-argument constructor sets only the card type.
 */
package com.bellebex.main.dataobject;

import java.util.ArrayList;

public class CCQuestionCardData extends CCCommonCardData {
    private String text;
    private int samequestionnumber;
    private int answerquestionnumber;
    private int asksomebodynumber;
    private ArrayList<CAQSameQuestionData> samequestionlist;
    private ArrayList<CAQAnswerData> answerquestionlist;
    /**
     * Leaves text and both lists null, so a caller must set the lists before adding to them.
     */
    public CCQuestionCardData(){
        this.setCardtype("card_question");
    }

    public CCQuestionCardData(ProfileData profiledata, CICommonIdentityData ciCommonIdentityData) {
        this.setCardtype("card_question");
        this.setIdentity_id(ciCommonIdentityData.getIdentityid());
        this.setUser_id(ciCommonIdentityData.getUser_id());
        this.setIdentity_type(ciCommonIdentityData.getIdentitytype());
        this.setText("");
        this.setSamequestionnumber(0);
        this.setAnswerquestionnumber(0);
        this.setAsksomebodynumber(0);
        this.samequestioncheckit = false;
        this.setSamequestionlist(new ArrayList<CAQSameQuestionData>());
        this.setAnswerquestionlist(new ArrayList<CAQAnswerData>());

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Counters are stored as int but exposed as Integer; passing null to an Integer setter throws
     * NullPointerException when the value is unboxed into the field.
     */
    public Integer getSamequestionnumber() {
        return samequestionnumber;
    }

    public void setSamequestionnumber(Integer samequestionnumber) {
        this.samequestionnumber = samequestionnumber;
    }

    public Integer getAnswerquestionnumber() {
        return answerquestionnumber;
    }

    public void setAnswerquestionnumber(Integer answerquestionnumber) {
        this.answerquestionnumber = answerquestionnumber;
    }

    public Integer getAsksomebodynumber() {
        return asksomebodynumber;
    }

    public void setAsksomebodynumber(Integer asksomebodynumber) {
        this.asksomebodynumber = asksomebodynumber;
    }

    /**
     * An int argument, such as the literal 0 in the constructor, binds to this overload rather
     * than the Integer one, so no boxing or unboxing happens.
     */
    public void setAsksomebodynumber(int asksomebodynumber) {
        this.asksomebodynumber = asksomebodynumber;
    }

    public void setSamequestionnumber(int samequestionnumber) {
        this.samequestionnumber = samequestionnumber;
    }

    public void setAnswerquestionnumber(int answerquestionnumber) {
        this.answerquestionnumber = answerquestionnumber;
    }

    /**
     * Returns the held list itself, so additions made through it change this card.
     */
    public ArrayList<CAQSameQuestionData> getSamequestionlist() {
        return samequestionlist;
    }

    public void setSamequestionlist(ArrayList<CAQSameQuestionData> samequestionlist) {
        this.samequestionlist = samequestionlist;
    }

    public ArrayList<CAQAnswerData> getAnswerquestionlist() {
        return answerquestionlist;
    }

    public void setAnswerquestionlist(ArrayList<CAQAnswerData> answerquestionlist) {
        this.answerquestionlist = answerquestionlist;
    }

    /*非链接属性*/
    private boolean samequestioncheckit;

    public boolean isSamequestioncheckit() {
        return samequestioncheckit;
    }

    public void setSamequestioncheckit(boolean samequestioncheckit) {
        this.samequestioncheckit = samequestioncheckit;
    }
}
