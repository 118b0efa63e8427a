/*
 * Appends timestamped text lines and exception stack traces to three log files in the app's
 * external files directory: log.log for general info and exceptions, netlog.log for network
 * messages and exlog.log for errors. initLogDir must run first, because it fills the shared logDir
 * and turns on MyApp.debugEnabled. Every public logging method returns at once while
 * MyApp.strictModeEnabled is set or debugEnabled is false. Write failures are printed and
 * swallowed, so logging never throws to the caller.
 */
package info.calraro.log;

import android.content.Context;

import com.bellebex.main.Logger;

import info.calraro.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CoreLogWriter {
    private static final String LOG_TAG = "CoreLogIntoFile";
    private static String logDir;

    private static final String LOG_FILE = "log.log"; //运行过程中捕获到的异常，存入这里
    private static final String NET_LOG_FILE = "netlog.log";
    private static final String EX_LOG_FILE = "exlog.log";

    /**
     * Sets logDir to the external files directory plus a trailing slash. debugEnabled is only
     * switched on when that directory already exists, so a missing directory leaves all file
     * logging off.
     */
    public static void initLogDir(Context context) {
        logDir = context.getExternalFilesDir(null) + "/";
        File f = new File(logDir);
        if(!f.exists()) {
            Logger.log(LOG_TAG, "这种情况不可能发生，app安装好，这个路径就应该建好：" + logDir);
        } else {
            MyApp.debugEnabled = true;
            Logger.log(LOG_TAG, "app安装好，路径已经建好：" + logDir);
        }
    }

    public static void logInfo(String info) {
        if(MyApp.strictModeEnabled)
            return;
        if(MyApp.debugEnabled == false)
            return;
        appendLine(LOG_FILE, info);
    }

    public static void logException(Exception ex) {
        if(MyApp.strictModeEnabled)
            return;
        if(MyApp.debugEnabled == false)
            return;

        try {
            File f = new File(logDir, LOG_FILE);
            // The file is opened in append mode, so each stack trace is added after earlier
            // content instead of replacing it.
            PrintStream ps = new PrintStream(new FileOutputStream(f, true));
            try {
                ex.printStackTrace(ps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logNet(String info) {
        if(MyApp.strictModeEnabled)
            return;
        if(MyApp.debugEnabled == false)
            return;

        appendLine(NET_LOG_FILE, info);
    }

    public static void logError(String info) {
        if(MyApp.strictModeEnabled)
            return;
        if(MyApp.debugEnabled == false)
            return;

        appendLine(EX_LOG_FILE, info);
    }

    private static void appendLine(String filename, String text) {
        try {
            File f = new File(logDir, filename);
            FileOutputStream fos = new FileOutputStream(f, true);
            try {
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                // The separator is written before the text, so every entry starts on its own line
                // and a new file begins with an empty line.
                osw.write(System.getProperty("line.separator"));
                osw.write(formatTimestamp() + " " + text);
                osw.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a bracketed day-of-month and time stamp; for example, 14:03:09.250 on the 7th gives
     * [07 14:03:09.250], with no month or year.
     */
    private static String formatTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd HH:mm:ss.SSS");
        Calendar cal = GregorianCalendar.getInstance();
        String dateString=sdf.format(cal.getTime());
        Long milliseconds = cal.getTimeInMillis();

        return "[" + dateString + "]";
    }
}
