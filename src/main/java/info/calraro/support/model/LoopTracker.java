package info.calraro.support.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts documents added and finished, keeps a PendingItem per document id, and flips allFinished
 * to true once the finished count reaches the added count.
 */
public class LoopTracker{
    public LoopTracker() {

    }

    public synchronized void addItem(String docId, int filesCountToCheck, Long startTime) {
        // A duplicate docId still raises addedCount but replaces the map entry, so the count can
        // exceed the number of entries.
        addedCount++;
        PendingItem p = new PendingItem(docId, filesCountToCheck, startTime);
        items.put(docId, p);
    }

    public synchronized void markFinished(String docId, Long endTime) {
        // The count rises before the lookup, so an unknown docId still counts as finished and then
        // throws on the null item.
        finishedCount++;
        PendingItem p = items.get(docId);
        p.setEndTime(endTime);
        items.put(docId, p);
        // For example, with 3 added, the third markFinished makes both counts 3 and sets the flag.
        // Nothing here resets it when more items are added later.
        if (finishedCount == addedCount) {
            setAllFinished(true);
        }
    }

    public Boolean getAllFinished() {
        return allFinished;
    }

    public void setAllFinished(Boolean allFinished) {
        this.allFinished = allFinished;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    // add docId as key for easy check.
    private Map<String, PendingItem> items;
    private int addedCount = 0;
    private int finishedCount = 0;
    private Boolean allFinished;
    {
        items = new HashMap<String, PendingItem>();
        allFinished = false;
    }
}
