/*
 * Records one tracked document: its id, a count of files to check, a start time, and an end time.
 * The end time stays 0 until LoopTracker.markFinished sets it. Every field can be changed through
 * its setter.
 */
package info.calraro.support.model;

public class PendingItem {
    public PendingItem(String key, int filesCountToCheck, Long startTime) {
        docId = key;
        count = filesCountToCheck;
        this.startTime = startTime;
        // 0L marks an item that has not finished; a finished item carries the end time passed to
        // markFinished.
        endTime = 0L;
    }

    private String docId;
    private int count;
    private Long startTime;
    private Long endTime;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
