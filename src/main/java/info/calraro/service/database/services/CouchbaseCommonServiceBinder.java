/*
 * Starts CouchbaseCommonService, binds to it, unbinds from it and shuts it down on behalf of a
 * given context. doCallAndBindService stores a callback and binds. When the connection arrives,
 * the ServiceConnection fills smarterService, sets isBound and runs the stored callback, so
 * getService returns null until then. The isBound and smarterService fields are the state that
 * doBindService, doUnbindService and doKillService check before acting.
 */
package info.calraro.service.database.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CouchbaseCommonServiceBinder {
    Context context;

    public CouchbaseCommonServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * The default run does nothing; callers override it to work with the binder once the service
     * is connected.
     */
    public static class BinderCallback {
        public void run(CouchbaseCommonServiceBinder service_b){

        }
    }

    private boolean isBound;
    BinderCallback onBindCb;
    private CouchbaseCommonService smarterService;

    /**
     * Scans the system's running services and returns true as soon as one has
     * CouchbaseCommonService's class name; Integer.MAX_VALUE puts no practical cap on the list
     * length.
     */
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CouchbaseCommonService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean getIsBound() { return isBound; }

    public CouchbaseCommonService getService(){
        return smarterService;
    }

    /**
     * Does nothing unless bound with a service reference; shutdownService is called before
     * unbinding, while the reference is still valid.
     */
    public void doKillService(){
        if (smarterService != null && isBound) {
            smarterService.shutdownService();
            doUnbindService();
        }
    }

    public void doCallAndBindService(BinderCallback onBindCb) {
        // When already bound, the callback runs at once; doBindService below then does nothing,
        // because isBound is true. Otherwise the stored callback runs later from
        // onServiceConnected, and again on any later connection, since it stays stored.
        if (isBound) { onBindCb.run(this); }
        this.onBindCb = onBindCb;

        doBindService();
    }

    public void doStartService() {
		/* Custom service */
        Intent serviceIntent = new Intent(context.getApplicationContext(), CouchbaseCommonService.class);
        context.getApplicationContext().startService(serviceIntent);
    }

    void doBindServiceWithoutStart() {
        if (isBound) {
        }
    }

    public void doBindService() {
        if (!isBound) {
            // Starting the service before binding keeps it alive after unbinding, because Android
            // stops a started service only when it is stopped explicitly.
            doStartService();
            context.getApplicationContext().bindService(new Intent(context, CouchbaseCommonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindService()
    {
        // unbindService is called only for a completed connection, but both fields are reset
        // regardless, so a pending bind also leaves the state cleared.
        if (isBound && smarterService != null)
        {
            context.getApplicationContext().unbindService(serviceConnection);
        }
        smarterService = null;
        isBound = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The IBinder must be CouchbaseCommonService.ServiceBinder, or this cast throws
            // ClassCastException.
            smarterService = ((CouchbaseCommonService.ServiceBinder) service).getService();
            isBound = true;

            if (onBindCb != null) onBindCb.run(CouchbaseCommonServiceBinder.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only isBound is cleared here; smarterService keeps its last value until
            // doUnbindService runs.
            isBound = false;
        }
    };

}
