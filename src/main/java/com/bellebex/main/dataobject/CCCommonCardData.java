/*
 * Serializable base for every card, holding the owner's identity fields, a card type string set by
 * subclasses and a creation timestamp kept as text and as epoch milliseconds. It also holds social
 * counters with like, favorite and comment lists, picture bookkeeping, and a latitude and
 * longitude. The constructor starts counters at zero, flags at false and lists empty, and stamps
 * the time. Card id, owner fields and card type stay null until set. Subclasses call this
 * constructor through super before setting their own type.
 */
package com.bellebex.main.dataobject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Common Card data model
 */

public class CCCommonCardData implements Serializable {
    private String card_id;

    private String identity_id;
    private String user_id;
    private CICommonIdentityData.IDENTITY_TYPE identity_type;


    /**
     * Set by subclasses, for example card_activity or card_project; null for a bare instance.
     */
    private String cardtype;
    private String createtimestr;
    private Long createtimelong;

    /**
     * Counters are separate from the lists' sizes; nothing here changes one when the other
     * changes.
     */
    private int likenumber;
    private int commentnumber;
    private int savenumber;

    /**
     * Both start false; nothing in this class ties them to the like or favorite lists.
     */
    private boolean likecheckit;
    private boolean savecheckit;

    private ArrayList<CASocialLikeData> likeList;
    private ArrayList<CASocialFavoriteData> favoriteList;
    private ArrayList<CASocialCommentData> commentList;

    /**
     * Boxed but given 0 in the constructor, so unboxing works unless a setter later passes null.
     */
    private Integer defaultpicindex;

    private Integer pictotalnum;

    /**
     * picturespath and picturesstr are independent lists, and pictotalnum is not computed from
     * either of them.
     */
    private ArrayList<String> picturespath;

    private ArrayList<String> picturesstr;

    /**
     * Left at the Java default 0.0 by the constructor until setLati and setLongi are called.
     */
    private double lati;
    private double longi;



    public CCCommonCardData()
    {
        likenumber=0;
        commentnumber=0;
        savenumber=0;

        likecheckit =false;
        savecheckit =false;

        likeList=new ArrayList<>();
        favoriteList =new ArrayList<>();
        commentList=new ArrayList<>();

        defaultpicindex = 0;

        this.pictotalnum=0;
        this.picturespath=new ArrayList<>();
        this.picturesstr=new ArrayList<>();
        // 'Z' is literal text; with no zone set, the time is formatted in the default zone.
        SimpleDateFormat timestampformat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // One Calendar reading feeds both timestamp fields, so the string and the milliseconds
        // match.
        java.util.Calendar cal=java.util.GregorianCalendar.getInstance();
        String timedisplay=timestampformat.format(cal.getTime());
        Long timelong=cal.getTimeInMillis();
        this.setCreatetimestr(timedisplay);
        this.setCreatetimelong(timelong);

    }

    public String getCardtype() {
        return cardtype;
    }

    public void setCardtype(String cardtype) {
        this.cardtype = cardtype;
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

    /**
     * Same field as getLikenumber: the support and like counts are one value under two names.
     */
    public int getSupportnumber() {
        return likenumber;
    }

    /**
     * Writes likenumber, so it overwrites any count set through setLikenumber.
     */
    public void setSupportnumber(int supportnumber) {
        this.likenumber = supportnumber;
    }

    public int getCommentnumber() {
        return commentnumber;
    }

    public void setCommentnumber(int commentnumber) {
        this.commentnumber = commentnumber;
    }


    public int getSavenumber() {
        return savenumber;
    }

    public void setSavenumber(int savenumber) {
        this.savenumber = savenumber;
    }

    public Integer getDefaultpicindex() {
        return defaultpicindex;
    }

    public void setDefaultpicindex(Integer defaultpicindex) {
        this.defaultpicindex = defaultpicindex;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    /**
     * Replaces the list reference, dropping the one made in the constructor.
     */
    public void setCommentList(ArrayList<CASocialCommentData> commentList) {
        this.commentList = commentList;
    }

    public int getLikenumber() {
        return likenumber;
    }

    public void setLikenumber(int likenumber) {
        this.likenumber = likenumber;
    }

    public ArrayList<CASocialLikeData> getLikeList() {
        return likeList;
    }

    public void setLikeList(ArrayList<CASocialLikeData> likeList) {
        this.likeList = likeList;
    }

    public ArrayList<CASocialFavoriteData> getFavoriteList() {
        return favoriteList;
    }

    public void setFavoriteList(ArrayList<CASocialFavoriteData> favoriteList) {
        this.favoriteList = favoriteList;
    }

    public ArrayList<CASocialCommentData> getCommentList() {
        return commentList;
    }

    public ArrayList<String> getPicturespath() {
        return picturespath;
    }

    public void setPicturespath(ArrayList<String> picturespath) {
        this.picturespath = picturespath;
    }

    public ArrayList<String> getPicturesstr() {
        return picturesstr;
    }

    public void setPicturesstr(ArrayList<String> picturesstr) {
        this.picturesstr = picturesstr;
    }

    public boolean isLikecheckit() {
        return likecheckit;
    }

    public void setLikecheckit(boolean likecheckit) {
        this.likecheckit = likecheckit;
    }

    public boolean isSavecheckit() {
        return savecheckit;
    }

    public void setSavecheckit(boolean savecheckit) {
        this.savecheckit = savecheckit;
    }

    public String getIdentity_id() {
        return identity_id;
    }

    public void setIdentity_id(String identity_id) {
        this.identity_id = identity_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public CICommonIdentityData.IDENTITY_TYPE getIdentity_type() {
        return identity_type;
    }

    public void setIdentity_type(CICommonIdentityData.IDENTITY_TYPE identity_type) {
        this.identity_type = identity_type;
    }

    public Integer getPictotalnum() {
        return pictotalnum;
    }

    public void setPictotalnum(Integer pictotalnum) {
        this.pictotalnum = pictotalnum;
    }

    public double getLati() {
        return lati;
    }

    public void setLati(double lati) {
        this.lati = lati;
    }

    public double getLongi() {
        return longi;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }
}
