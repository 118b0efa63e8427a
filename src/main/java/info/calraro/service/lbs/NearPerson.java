/*
 * Bean for one entry of the nearby-people JSON array, built by fastjson through the no-argument
 * constructor and setters; GetNearMan keys people by usernamemd5 and keeps only those whose
 * timestamp is under a day old.
 */
package info.calraro.service.lbs;

/**
 * 用户类（为了轻量可以作为身边人列表里的一个人）
 *
 */
public class NearPerson {
    private  String usernamemd5;
    /**
     * Compared against the current time in milliseconds, so it must be epoch milliseconds.
     */
    private Long timestamp;
    private Double geohash;

    public String getUsernamemd5() {
        return usernamemd5;
    }

    public void setUsernamemd5(String usernamemd5) {
        this.usernamemd5 = usernamemd5;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Double getGeohash() {
        return geohash;
    }

    public void setGeohash(Double geohash) {
        this.geohash = geohash;
    }


    public NearPerson(String usernamemd5, Long timestamp, Double geohash) {
        this.usernamemd5 = usernamemd5;
        this.timestamp = timestamp;
        this.geohash = geohash;
    }

    public NearPerson() {
    }


}
