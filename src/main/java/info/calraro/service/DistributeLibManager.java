/*
 * Keeps the in-memory distribution state for files in exchange/lightdistribute under the external
 * files directory. doPrepareForDistributeFilesCandidateLib first groups the files by document hash
 * in MyApp.itemsMap. addShipToDistriFilesLib then places every file of one hash into
 * MyApp.eventsByTimeSecondary, keyed by a unique millisecond time, and records shifted timestamps
 * per hash in MyApp.timeIdsMap. delShipToDistriFilesLib removes them again using those recorded
 * timestamps.
 */
package info.calraro.service;

import android.content.Context;

import com.bellebex.main.Logger;

import info.calraro.MyApp;
import info.calraro.log.CoreLogWriter;
import info.calraro.log.FileLocation;
import info.calraro.log.TimedFileEntry;
import info.calraro.support.loop.DocumentKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

public class DistributeLibManager {

    public static final String TAG = "DistributeLibManager";

    public static void insertDistrLib(String src) {


    }

    //文件进入lightdistribute/文件夹后要做的事情
    public static void doPrepareForDistributeFiles(Context context, String fileName, Long offset) {
        // The slot key starts from the file's last-modified time; File.lastModified returns 0 for
        // a missing file.
        Calendar cal = GregorianCalendar.getInstance();
        File file = new File(context.getExternalFilesDir(null) + "/exchange/lightdistribute/" + fileName);
        cal.setTime(new Date(file.lastModified()));
        Long start = cal.getTimeInMillis();
        assert(start > 2);
        Set<Long> s = MyApp.eventsByTimeSecondary.keySet();
        if(s.contains(start)) {
            // Walks forward one millisecond at a time until a free key follows the current one.
            // For example, if keys 1000 and 1001 hold other files and start is 1000, key 1001 is
            // taken, so the loop continues. At 1001 the next key, 1002, is free, so the file goes
            // in at 1002. If the file at the last occupied key has this same name, the loop ends
            // and nothing is added.
            while(s.contains(start)) { //全新文件名，即fileName不同，不断加,一直加到空缺的位置
                Long oldtime = start;
                String old = MyApp.eventsByTimeSecondary.get(oldtime).getFileName();
                start=start+1;
                if(!fileName.equals(old) && !s.contains(start)) {
                    MyApp.eventsByTimeSecondary.put(start,
                            new FileLocation(context.getExternalFilesDir(null) + "/exchange",
                                    "lightdistribute",
                                    fileName));
                    DocumentKey k = new DocumentKey(fileName);
                    String hash = k.getHash();
                    // The timestamp recorded for the hash is the chosen key plus the caller's
                    // offset, not the key itself.
                    addDistriFileTs(hash, start + offset);
                    break;
                }
            }
        } else {
            MyApp.eventsByTimeSecondary.put(start,
                    new FileLocation(context.getExternalFilesDir(null) + "/exchange",
                            "lightdistribute",
                            fileName));
            DocumentKey k = new DocumentKey(fileName);
            String hash = k.getHash();
            addDistriFileTs(hash, start + offset);
        }

        Logger.log(TAG, "point: file added: " + fileName);
    }

    //记录某个hash对应的分发库时间戳
    public static void addDistriFileTs(String hash, Long ts) {
        // Appends to the hash's existing list or starts a new one; duplicate timestamps are kept.
        List<Long> values = MyApp.timeIdsMap.get(hash);
        if(values != null) {
            values.add(ts);
        } else {
            values = new ArrayList<>();
            values.add(ts);
        }
        MyApp.timeIdsMap.put(hash, values);
    }


    //删除某个hash对应的时间戳记录
    public static void delDistriFileTs(String hash) {
        MyApp.timeIdsMap.remove(hash);
    }

    //将文档的一系列文件加入到分发库中
    public static synchronized void addShipToDistriFilesLib(Context context, String hash) {
        // Does nothing when the hash has no candidate entries; the list must be non-empty because
        // get(0) is read.
        List<TimedFileEntry> entries = MyApp.itemsMap.get(hash);
        if(entries != null) {
            TimedFileEntry entry = entries.get(0);
            // The offset moves the group so its first entry lands on now. For example, with the
            // first entry at 1000 and now at 5000, the offset is 4000, and a file modified at 1200
            // is recorded as 5200.
            Long offset = GregorianCalendar.getInstance().getTimeInMillis() - entry.getTimestamp();

            CoreLogWriter.logError(hash + "的文件被加入到<<<分发库>>>中");
            for(TimedFileEntry e : entries) {
                doPrepareForDistributeFiles(context, e.getFileName(), offset);
            }
        }
    }

    public static synchronized void delShipToDistriFilesLib(Context context, String hash) {
        if(MyApp.timeIdsMap.get(hash) == null)
            return;

        CoreLogWriter.logError(hash + "的文件被从<<<分发库>>>中删除");
        // Each timestamp recorded for the hash is removed as a key from eventsByTimeSecondary, and
        // then the hash's list itself is dropped.
        for(Long t : MyApp.timeIdsMap.get(hash)) {
            MyApp.eventsByTimeSecondary.remove(t);
        }
        delDistriFileTs(hash);
    }

    //把文件按hash加入候选库
    public static void doPrepareForDistributeFilesCandidateLib(Context context, String fileName) {
        Calendar cal = GregorianCalendar.getInstance();
        File file = new File(context.getExternalFilesDir(null) + "/exchange/lightdistribute/" + fileName);
        cal.setTime(new Date(file.lastModified()));
        Long start = cal.getTimeInMillis();
        DocumentKey k = new DocumentKey(fileName);


        List<TimedFileEntry> entries;
        // Entries keep insertion order, so the first file added for a hash sets the base for the
        // offset in addShipToDistriFilesLib.
        if(MyApp.itemsMap.keySet().contains(k.getHash())) {
            entries = MyApp.itemsMap.get(k.getHash());
            entries.add(new TimedFileEntry(start, fileName));
        } else {
            entries = new ArrayList<TimedFileEntry>();
            entries.add(new TimedFileEntry(start, fileName));
        }
        MyApp.itemsMap.put(k.getHash(), entries);
    }


    public static void lightUpdateEachShipDisTsPair(Context context, String hash) {

    }
}
