/*
 * Holds one loop's state: a key, upload and distribution flags that start false, and the creation
 * time in wall-clock milliseconds. LoopFinishedChecker reads the flags and compares createdAt with
 * the current time to apply its 30-second expiry. The fields are boxed, so a setter given null
 * leaves a value that throws when a caller unboxes it.
 */
package info.calraro.support.model;

import java.util.GregorianCalendar;

public class LoopStatus {
    public LoopStatus (String timestamp) {
        // The constructor argument is stored as the key, the value LoopFinishedChecker uses as the
        // recordMap id.
        key = timestamp;
        uploaded = false;
        distributed = false;
        createdAt = GregorianCalendar.getInstance().getTimeInMillis();
    }

    private String key;
    private Boolean uploaded;
    private Boolean distributed;
    private Long createdAt;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Boolean getDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }
}
