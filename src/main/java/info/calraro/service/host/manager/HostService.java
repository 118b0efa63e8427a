/*
 * Runs as an Android service that sets up and maintains the app's exchange file folders for each
 * calendar day. onCreate starts a background looper thread, joins the app observer list and the
 * event bus, then runs the setup steps in order: test overrides, folder creation and a day check.
 * The day check compares a timestamp stored in shared preferences with the current day. On a new
 * install or a new day it resets the stored values and empties both folders; on the same day it
 * loads the names of the files already distributed into MyApp.valueCache. A quit notice from the
 * app reaches update(), which posts to a main-thread handler that stops the background looper and
 * the service.
 */
package info.calraro.service.host.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.d.identity.IdentityDoc;
import com.couchbase.lite.Manager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;
import info.calraro.hash.events.UpdateExFilePrefEvent;
import info.calraro.log.CoreLogWriter;
import info.calraro.log.FileLocation;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HostService extends Service implements  ChangeListener {
    public final static String TAG = "HostService";

    /**
     * Message codes: mHandler switches only on HANDLE_APPLICATION_QUIT_EVENT and BackgroundHandler
     * only on EXIT.
     */
    private final static int HANDLE_APPLICATION_QUIT_EVENT = 0;
    private final static int EXIT = 1;

    // those for test
    private boolean testNewInstall = false;
    /**
     * All three flags default to false, so initTest writes nothing unless one is set in code; see
     * initTest for the effect of each.
     */
    private boolean testNewDay = false;
    private boolean testToday = false;

    /**
     * Assigned by startBusThread at the start of onCreate; stopBusThread and the quit handler both
     * dereference it.
     */
    private BackgroundHandler mBackgroundHandler;
    private Context context;

    @Override
    public void onCreate() {
        Logger.log(TAG, "zzf6.1: onCreate()");
        super.onCreate();

        // Runs first so the background handler exists before this service is added as an observer
        // and can be told to quit.
        startBusThread();

        //get app
        myApp = (MyApp)getApplication();
        // From here on, update() receives the app's notifications, including the quit event.
        myApp.addObserver2(this);

        //data lib
        context = getApplication();
        manager = CouchbaseManager.getInstance(context).getManager();
        //bus
        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);

        // The identity databases are opened before the exchange file steps below.
        identityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        identityDoc.initDatabases(context);

        // initTest runs before initExFileTsStatus so any timestamp it writes is the one read back,
        // and checkExchangeDir runs before it so the cleanup and listing steps find real
        // directories; those steps skip a path that is not a directory.
        initTest();
        checkExchangeDir();
        MyApp.setScanFlag(true);

        myApp.checkAllReady();

        //deal with some exfile resource
        initExFileTsStatus();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        myApp.removeObserver(this);
        eventBus.unregister(this);
        stopBusThread();
        super.onDestroy();
        CoreLogWriter.logError("HostService onDestroy()");
        CoreLogWriter.logNet("HostService onDestroy()");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started or bound again.
        return START_NOT_STICKY;
    }


    public void shutdownService() {
        stopSelf();
    }

    /**
     * getService is package-private, so only classes in this package, such as HostServiceBinder,
     * can reach the service through the binder returned by onBind.
     */
    public class ServiceBinder extends Binder {
        HostService getService() {
            return HostService.this;
        }
    }

    private ServiceBinder serviceBinder = new ServiceBinder();
    private MyApp myApp = null;

    private Manager manager;
    private IdentityDoc identityDoc;




    /**
     * Creates exchange, then its shipupload and lightdistribute subfolders. The parent must come
     * first because File.mkdir does not create missing parents. A caught exception returns at once
     * and skips the remaining folders.
     */
    private void checkExchangeDir() {
        File exdir = new File(context.getExternalFilesDir(null) + "/exchange");
        if (!exdir.exists()) {
            try {
                exdir.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        File shipupload = new File(context.getExternalFilesDir(null) + "/exchange/shipupload");
        if (!shipupload.exists()) {
            try {
                shipupload.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        File lightdistribute = new File(context.getExternalFilesDir(null) + "/exchange/lightdistribute");
        if (!lightdistribute.exists()) {
            try {
                lightdistribute.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }



    //parse some exfile config
    public void initExFileTsStatus() {
        // Reads the creation timestamp, stored as a decimal string of epoch milliseconds. A
        // missing value (a new install) or a different calendar day resets the stored values, sets
        // MyApp.isNewDay to true and empties both exchange folders. The same day sets isNewDay to
        // false and reloads the existing file names.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.exfileperfname), Context.MODE_PRIVATE);
        String pretimestamp = sharedPreferences.getString(getString(R.string.prefcreatets), null);
        Long curtimestamp = GregorianCalendar.getInstance().getTimeInMillis();

        if (pretimestamp == null) {
            //new install
            preferInit();
            MyApp.isNewDay = true;
            doCleanUploadFileDir();
            doCleanExFileDir();
        } else {
            // The stored string is parsed again here. For example, if initTest wrote "1000", that
            // is one second after the epoch, which is in 1969 or 1970, so it never matches today
            // and the else branch resets.
            if (this.isToday(curtimestamp, Long.valueOf(sharedPreferences.getString(getString(R.string.prefcreatets), null))))    {
                preferExport();
                MyApp.isNewDay = false;
                //use old info
                doFillUploadFilesLib();
                doFillHostFileListMap();
                doFillUpDistributeLib();
            } else {
                preferInit();
                MyApp.isNewDay = true;
                doCleanUploadFileDir();
                doCleanExFileDir();
            }
        }
    }



    /**
     * Starts a new day: stores the current time as the creation timestamp and sets the two card
     * and two action start/end values to "0". commit writes synchronously, so initExFileTsStatus
     * reads the new timestamp on the next start.
     */
    public void preferInit() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.exfileperfname), Context.MODE_PRIVATE);
        Long curtimestamp = GregorianCalendar.getInstance().getTimeInMillis();

        //set for a new day
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.prefcreatets), curtimestamp.toString());
        editor.putString(getString(R.string.cardtsbigstart), "0");
        editor.putString(getString(R.string.cardtssmallend), "0");
        editor.putString(getString(R.string.actiontsbigstart), "0");
        editor.putString(getString(R.string.actiontssmallend), "0");
        editor.commit();
    }

    public void preferExport() {
    }

    //start clean delete all the files
    public void doCleanUploadFileDir() {
        Logger.log(TAG, "doCleanUploadFileDir()");
        String targetPath = getApplicationContext().getExternalFilesDir(null) + "/exchange/shipupload";

        //delete files in target folder
        File file = new File(targetPath);
        // File.list returns null for a path that is not a directory, so this check also guards the
        // loop.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                // Deletes only direct children; a subfolder that still holds files stays, because
                // File.delete removes only files and empty directories.
                new File(file, children[i]).delete();
            }
        }
    }

    /**
     * Same emptying as doCleanUploadFileDir, applied to the lightdistribute folder.
     */
    public void doCleanExFileDir() {
        Logger.log(TAG, "doCleanExFileDir()");

        String targetPath = getApplicationContext().getExternalFilesDir(null) + "/exchange/lightdistribute";


        //delete files in target folder
        File file = new File(targetPath);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }

    public void doFillUpDistributeLib() {
    }

    /**
     * On a same-day start, rebuilds MyApp.valueCache from the names in lightdistribute, so files
     * distributed earlier that day are known again.
     */
    public void doFillHostFileListMap() {
        Logger.log(TAG, "doFillHostFileListMap()");
        String targetPath = getApplicationContext().getExternalFilesDir(null) + "/exchange/lightdistribute";
        //register the names of the files in target folder
        File file = new File(targetPath);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                String filename = children[i];
                // The key alone carries the meaning and the value is an empty placeholder; a name
                // already present just stays.
                MyApp.valueCache.put(filename, "");
            }
        }
        Logger.log(TAG, "doFillHostFileListMap() " + MyApp.valueCache.size());
    }

    public void doFillUploadFilesLib() {
    }


    public void initUploadFilesTsPair(Long timestamp) {
    }



    @Subscribe
    public void onEvent(UpdateExFilePrefEvent event) {
        Logger.log(TAG, "UpdateExFilePrefEvent");
        doUpdateExFilePref();
    }

    public void doUpdateExFilePref() {
    }

    // bus to handle thread

    private void startBusThread() {
        // The HandlerThread has to be started before getLooper, which waits for the thread's
        // looper to exist.
        HandlerThread bt = new HandlerThread("BackgroundHandler");
        bt.start();
        mBackgroundHandler = new BackgroundHandler(bt.getLooper());
    }

    private void stopBusThread() {
        mBackgroundHandler.exit();
    }

    @Override
    public void update(Subscribable subject, Object data) {
        Logger.log(TAG, "update(" + data + ")");
        // data is cast to String; only the exact text APPLICATION_QUIT_EVENT triggers shutdown,
        // and any other string is only logged.
        if (((String)data).equals("APPLICATION_QUIT_EVENT")) {
            // Posting instead of acting directly runs the shutdown on mHandler's looper, not on
            // the thread that sent the notification.
            Message msg = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created without an explicit looper, so it binds to the thread that constructs the service,
     * which for an Android service is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case HANDLE_APPLICATION_QUIT_EVENT:
                    Logger.log(TAG, "mHandler.handleMessage(): APPLICATION_QUIT_EVENT");
                    // The background looper is asked to quit before the service stops. onDestroy
                    // also asks it to quit.
                    mBackgroundHandler.exit();
                    stopSelf();
                    break;
            }
        }
    };

    private Bus eventBus;

    /**
     * Compares year, month and day of month in the default time zone, not elapsed time. For
     * example, 23:59 and 00:01 the next day give false even though only two minutes apart, while
     * 00:01 and 23:59 of the same date give true.
     */
    public Boolean isToday(Long curtimestamp, Long pretimestamp) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(curtimestamp);
        int cy = calendar.get(Calendar.YEAR);
        int cm = calendar.get(Calendar.MONTH);
        int cd = calendar.get(Calendar.DAY_OF_MONTH);
        int cday = calendar.get(Calendar.DAY_OF_YEAR);
        Logger.log(TAG, "cur: " + cy + "." + cm + "." + cd);

        calendar.setTimeInMillis(pretimestamp);
        int py = calendar.get(Calendar.YEAR);
        int pm = calendar.get(Calendar.MONTH);
        int pd = calendar.get(Calendar.DAY_OF_MONTH);
        int pday = calendar.get(Calendar.DAY_OF_YEAR);
        Logger.log(TAG, "pre: " + py + "." + pm + "." + pd);


        if (cy == py && cm == pm && cd == pd) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs off the main thread and drains MyApp.pendingEvents from the front. For each entry, it
     * copies the named file from shipupload into lightdistribute, creating that folder if needed.
     */
    public class CSMoveFilesIntoLocalSLDirTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            while (MyApp.pendingEvents.size() > 0) {
                FileLocation loc = MyApp.pendingEvents.get(0);

                String sourcePath = context.getExternalFilesDir(null) + "/exchange/shipupload";
                File sourceFile = new File(sourcePath, loc.getFileName());

                // An entry whose file is not in shipupload is skipped without a copy but still
                // removed below.
                if (sourceFile.exists()) {
                    String targetPathPrio = context.getExternalFilesDir(null) + "/exchange/lightdistribute";
                    File targetImgPathPrio = new File(targetPathPrio);
                    if (!targetImgPathPrio.exists()) {
                        targetImgPathPrio.mkdirs();
                    }
                    File targetFilePrio = new File(targetPathPrio, loc.getFileName());

                    try {
                        copy(sourceFile, targetFilePrio);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Each entry is removed whether or not its copy happened or succeeded, so the loop
                // always ends once the list is empty.
                MyApp.pendingEvents.remove(0);

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }


    /**
     * Synchronized on the service instance, so copies from several threads run one at a time. The
     * target is opened with append set to false, which truncates an existing file before writing.
     */
    private synchronized void copy(File sourceFile, File targetFile) throws IOException {
        //、源文件
        InputStream in = new FileInputStream(sourceFile);
        //2、目标文件
        OutputStream out = new FileOutputStream(targetFile, false);

        // Copy the bits from instream to outstream
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer a read
        // never returns 0.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Each enabled flag overwrites the stored creation timestamp before initExFileTsStatus reads
     * it. testNewDay forces the new-day path, testToday forces the same-day path, and
     * testNewInstall writes nothing.
     */
    private void initTest() {
        if (testNewInstall) {

        }
        if (testNewDay) {
            //new day
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.exfileperfname), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.prefcreatets), "1000");
            editor.commit();
        }
        if (testToday) {
            //old  day
            Long curtimestamp = GregorianCalendar.getInstance().getTimeInMillis();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.exfileperfname), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.prefcreatets), curtimestamp.toString());
            editor.commit();


        }
    }

    /**
     * Runs on the HandlerThread from startBusThread; its only handled message is EXIT, which ends
     * that thread.
     */
    private final class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        public void exit() {
            Logger.log(TAG, "mBackgroundHandler.exit()");

            // exit posts EXIT rather than quitting directly, so messages queued ahead of it are
            // handled first on the background thread.
            Message msg = mBackgroundHandler.obtainMessage(EXIT);
            mBackgroundHandler.sendMessage(msg);
        }

        @Override public void handleMessage(Message msg) {

            switch (msg.what) {
                case EXIT:
                    // Looper.quit ends the loop and drops any messages still queued behind EXIT.
                    getLooper().quit();
                    break;
            }
        }

    }
}
