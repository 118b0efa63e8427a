/*
 * Turns the milliseconds between start and end into a Chinese relative-time label, bucketed as
 * under a minute, whole minutes, whole hours, or a day or more.
 */
package info.calraro.hash;

public class TimeAgo {
    public TimeAgo(Long start, Long end) {
        this.start = start;
        this.end = end;
    }

    public String describe() {
        String resutl = "";

        // Null start or end throws when unboxed; a negative difference falls into the first
        // bucket.
        Long diff = end - start;
        // 60000ms: 1min
        if (diff < 60000) {
            resutl = "1分钟内";
        }
        // 1min <= diff < 1hour
        if (60000 <= diff && diff < 60*60*1000) {
            // Integer division floors, so 150000 ms gives 2 minutes.
            resutl = (diff / 60 / 1000)+ "分钟前";
        }
        // 1hour <= diff < 24hour
        if (60 * 60 * 1000 <= diff && diff < 24 * 60 * 60 * 1000) {
            resutl = (diff / 60 / 60 / 1000) + "小时前";
        }
        // 24hour <= diff
        if (24 * 60 * 60 * 1000 <= diff) {
            resutl = "一天前";
        }
        return resutl;
    }

    private Long start;
    private Long end;
}
