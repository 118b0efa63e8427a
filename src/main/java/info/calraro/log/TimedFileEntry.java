/*
 * Pairs a file name with a millisecond timestamp. DistributeLibManager keeps lists of these per
 * document hash in MyApp.itemsMap and uses the file's last-modified time as the timestamp.
 */
package info.calraro.log;

/**
 * 时间戳与文件名构成的实体对象
 */
public class TimedFileEntry {

    private Long timestamp;
    private String fileName;

    public TimedFileEntry() {
    }
    public TimedFileEntry(Long timestamp, String fileName) {
        this.timestamp = timestamp;
        this.fileName = fileName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
