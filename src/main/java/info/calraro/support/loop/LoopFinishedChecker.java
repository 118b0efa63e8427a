/*
 * Tracks each loop's upload and distribution state in the shared MyApp.recordMap. createLoop
 * registers a fresh status. Each mark call sets one flag and then sweeps the whole map, removing
 * every loop that has both flags set or is more than 30 seconds old. For each loop found finished,
 * the sweep pushes the MyApp.nameCache value for that loop onto MyApp.idQueue. All methods
 * synchronize on the class, so calls made through it run one at a time. A loop that has expired is
 * removed only at the next sweep, which runs when a mark call finds its loop or when
 * removeFinished is called directly.
 */
package info.calraro.support.loop;

import com.bellebex.main.Logger;
import info.calraro.MyApp;
import info.calraro.support.model.LoopStatus;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class LoopFinishedChecker {
    public static final String LOG_TAG = "LoopFinishedOperator point:";

    public static synchronized void createLoop(String loopId) {
        Logger.log(LOG_TAG, "zzf3.3: createLoopFinishedMetric() " + loopId);
        LoopStatus status = new LoopStatus(loopId);
        // Replaces any existing status for the same id, resetting both flags and the creation
        // time.
        MyApp.recordMap.put(loopId, status);
    }

    public synchronized static void markUploaded(String loopId) {
        Logger.log(LOG_TAG, "zzf3.3: updateUploadStatus()");
        // loop 可能已被移除，此时不再创建或写入
        LoopStatus status = MyApp.recordMap.get(loopId);
        // A mark for an id that was never created, or was already removed, does nothing and
        // triggers no sweep.
        if (status != null) {
            status.setUploaded(true);
            MyApp.recordMap.put(loopId, status);
            // 当一个 LoopStatus 被更新后，就应当对整个 集合 进行一次检查。
            removeFinished();
        }
    }

    public synchronized static void markDistributed(String loopId) {
        Logger.log(LOG_TAG, "zzf3.3: updateDistributeStatusForLoop()");
        LoopStatus status = MyApp.recordMap.get(loopId);
        if (status != null) {
            status.setDistributed(true);
            MyApp.recordMap.put(loopId, status);
            // 当一个 LoopStatus 被更新后，就应当对整个 集合 进行一次检查。（根据 markUploaded()）
            removeFinished();
        }
    }

    /**
     * Returning true also adds the loop's nameCache value to idQueue, so each call that finds a
     * loop finished enqueues it again. An id that is not in recordMap makes status null and throws
     * here.
     */
    public synchronized static Boolean isLoopFinished(String loopId) {
        Logger.log(LOG_TAG, "zzf3.3: isOneLoopFinished()");

        Boolean result = false;
        LoopStatus status = MyApp.recordMap.get(loopId);
        String postId = MyApp.nameCache.get(loopId);
        // 1. All files uploaded and distributed
        if (status.getUploaded() && status.getDistributed()) {
            Logger.log(LOG_TAG, "zzf3.3: isOneLoopFinished() filesfinished " + postId);
            MyApp.idQueue.add(postId);
            result = true;
        } else {
            //  2. Time expire
            Long created = status.getCreatedAt();
            // For example, a loop created 31000 ms ago gives 31000 > 30000, so it counts as
            // finished even if neither flag is set.
            if (30 * 1000 < (GregorianCalendar.getInstance().getTimeInMillis()) - created) {
                Logger.log(LOG_TAG, "zzf3.3: isOneLoopFinished() timefinished " + postId);
                MyApp.idQueue.add(postId);
                result = true;
            }
        }
        return result;
    }

    public synchronized static void removeFinished() {
        // Keys are gathered first and removed after the loop, so the map is not changed while its
        // key set is being iterated.
        List<String> list = new ArrayList<>();
        for (String key : MyApp.recordMap.keySet()) {
            if (isLoopFinished(key)) {
                list.add(key);
            }
        }

        if (0 < list.size()) {
            for (String key : list) {
                MyApp.recordMap.remove(key);
            }
            list.clear();
        }
    }
}
