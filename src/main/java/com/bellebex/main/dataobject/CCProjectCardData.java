/*
 * Project card model that adds a name, industry category, text, team description, location,
 * finished investment phase, company and CEO to the common card fields. It also holds counters,
 * lists and flags for invest, report, cooperate and join actions. The no-argument constructor only
 * sets the card type to card_project, leaving every added field null. The two-argument constructor
 * copies the owner's identity id, user id and type from the identity. It then sets the added
 * strings to empty, the counters to zero, the flags to false and each list to a new empty
 * ArrayList.
 */
package com.bellebex.main.dataobject;

import java.util.ArrayList;

/**
 * Project typed card data model
 */

public class CCProjectCardData extends CCCommonCardData {


    /**
     * Fields added here stay null, so counters and lists need setting before they are read or
     * unboxed.
     */
    public CCProjectCardData()
    {
        super();
        this.setCardtype("card_project");
    }
    /**
     * The identity is dereferenced at once and must be non-null; card_id and the picture fields
     * are left as the common constructor set them.
     */
    public CCProjectCardData(ProfileData pfdt, CICommonIdentityData identity)
    {
        super();
        this.setCardtype("card_project");
        this.setIdentity_id(identity.getIdentityid());
        this.setUser_id(identity.getUser_id());
        this.setIdentity_type(identity.getIdentitytype());
        this.setProjectname("");
        this.setIndustrycategory("");
        this.setText("");
        this.setDesofteam("");
        this.setLocation("");
        this.setFinishedinvestphase("");
        this.setCompany("");
        this.setCeo("");
        // Starting the counts at zero keeps later unboxing through the Integer getters from
        // throwing.
        this.setInvestnumber(0);
        this.setReportnumber(0);
        this.setCooperatenumber(0);

        this.setJoinnumber(0);

        this.investcheckit =false;
        this.cooperatecheckit =false;
        this.joincheckit =false;

        this.reportcheckit =false;
        // Each list gets its own new instance, so two cards built this way never share a list.
        this.setInvestlist(new ArrayList<CAPInvestData>());
        this.setReportlist(new ArrayList<CAPReportData>());
        this.setCooperatelist(new ArrayList<CAPCooperateData>());
        this.setJoinlist(new ArrayList<CAPJoinData>());

    }

    private String projectname;
    private String industrycategory;
    private String text;
    private String desofteam;
    private String location;
    private String finishedinvestphase;

    /**
     * Boxed Integers: null after the no-argument constructor, so arithmetic on them needs them set
     * first.
     */
    private Integer investnumber;
    private Integer reportnumber;
    private Integer cooperatenumber;

    /**
     * The join count is independent of joinlist's size; nothing in this class keeps them in step.
     */
    private Integer joinnumber;

    private String company;
    private String ceo;

    public String getProjectname() {
        return projectname;
    }

    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }

    public String getIndustrycategory() {
        return industrycategory;
    }

    public void setIndustrycategory(String industrycategory) {
        this.industrycategory = industrycategory;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDesofteam() {
        return desofteam;
    }

    public void setDesofteam(String desofteam) {
        this.desofteam = desofteam;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFinishedinvestphase() {
        return finishedinvestphase;
    }

    public void setFinishedinvestphase(String finishedinvestphase) {
        this.finishedinvestphase = finishedinvestphase;
    }

    public Integer getInvestnumber() {
        return investnumber;
    }

    public void setInvestnumber(Integer investnumber) {
        this.investnumber = investnumber;
    }

    public Integer getReportnumber() {
        return reportnumber;
    }

    public void setReportnumber(Integer reportnumber) {
        this.reportnumber = reportnumber;
    }

    public Integer getCooperatenumber() {
        return cooperatenumber;
    }

    public void setCooperatenumber(Integer cooperatenumber) {
        this.cooperatenumber = cooperatenumber;
    }

    public Integer getJoinnumber() {
        return joinnumber;
    }

    public void setJoinnumber(Integer joinnumber) {
        this.joinnumber = joinnumber;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCeo() {
        return ceo;
    }

    public void setCeo(String ceo) {
        this.ceo = ceo;
    }

    /**
     * Setters keep the caller's list reference, so later changes to that list show up on the card.
     */
    private ArrayList<CAPInvestData> investlist;
    private ArrayList<CAPReportData> reportlist;
    private ArrayList<CAPCooperateData> cooperatelist;
    private ArrayList<CAPJoinData> joinlist;

    public ArrayList<CAPInvestData> getInvestlist() {
        return investlist;
    }

    public void setInvestlist(ArrayList<CAPInvestData> investlist) {
        this.investlist = investlist;
    }

    public ArrayList<CAPReportData> getReportlist() {
        return reportlist;
    }

    public void setReportlist(ArrayList<CAPReportData> reportlist) {
        this.reportlist = reportlist;
    }

    public ArrayList<CAPCooperateData> getCooperatelist() {
        return cooperatelist;
    }

    public void setCooperatelist(ArrayList<CAPCooperateData> cooperatelist) {
        this.cooperatelist = cooperatelist;
    }

    public ArrayList<CAPJoinData> getJoinlist() {
        return joinlist;
    }

    public void setJoinlist(ArrayList<CAPJoinData> joinlist) {
        this.joinlist = joinlist;
    }

    /**
     * Per-card flags, one for each action kind; nothing here links them to the matching lists or
     * counters.
     */
    private boolean investcheckit;
    private boolean cooperatecheckit;

    private boolean joincheckit;
    private boolean reportcheckit;

    public boolean isInvestcheckit() {
        return investcheckit;
    }

    public void setInvestcheckit(boolean investcheckit) {
        this.investcheckit = investcheckit;
    }

    public boolean isCooperatecheckit() {
        return cooperatecheckit;
    }

    public void setCooperatecheckit(boolean cooperatecheckit) {
        this.cooperatecheckit = cooperatecheckit;
    }

    public boolean isJoincheckit() {
        return joincheckit;
    }

    public void setJoincheckit(boolean joincheckit) {
        this.joincheckit = joincheckit;
    }

    public boolean isReportcheckit() {
        return reportcheckit;
    }

    public void setReportcheckit(boolean reportcheckit) {
        this.reportcheckit = reportcheckit;
    }
}
