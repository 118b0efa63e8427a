/*
 * Mutable holder for a file's base directory, second-level directory and file name.
 * DistributeLibManager stores these as values in MyApp.eventsByTimeSecondary, with the base set to
 * the external exchange directory and the subdirectory set to lightdistribute.
 */
package info.calraro.log;

/**
 * 文件所在的基础目录、二级目录和文件名
 */
public class FileLocation {

    private String baseDir; //基础目录
    private String subDir;  //二级目录
    private String fileName; //文件完整名字

    public FileLocation(String basedir, String sub, String filename) {
        this.baseDir = basedir;
        this.subDir = sub;
        this.fileName = filename;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getSubDir() {
        return subDir;
    }

    public void setSubDir(String subDir) {
        this.subDir = subDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
