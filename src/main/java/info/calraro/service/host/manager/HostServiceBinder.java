/*
 * Wraps start, bind, unbind and stop for HostService on behalf of one Context. Binding goes
 * through the application context, and the ServiceConnection records the service instance and runs
 * the stored callback once the connection is made. isBound and hostService reflect the latest
 * connection callbacks.
 */
package info.calraro.service.host.manager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class HostServiceBinder {
    Context context;
    private boolean isBound;
    private HostService hostService;

    BinderCallback onBindCb;

    public boolean getIsBound() {
        return isBound;
    }

    public HostService getService() {
        return hostService;
    }

    /**
     * Scans all running services of the process and device and matches by fully qualified class
     * name; returns false when none matches.
     */
    public static boolean isServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HostService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public HostServiceBinder(Context contextIn) {
        context = contextIn;
    }

    /**
     * Does nothing unless a connection has delivered the service and it is still bound. The
     * service is told to stop itself, then unbound through the same application context used in
     * doBindService, which the connection was registered with.
     */
    public void doKillService() {
        if (hostService == null)
            return;

        if (isBound) {
            hostService.shutdownService();
            context.getApplicationContext().unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * If already bound, the callback runs at once, and doBindService then does nothing. Otherwise
     * it is stored and runs from onServiceConnected once binding completes.
     */
    public void doCallAndBindService(BinderCallback runIfBoundIn) {
        if (isBound) {
            runIfBoundIn.run(this);
        }
        onBindCb = runIfBoundIn;

        doBindService();
    }

    /**
     * Its run method does nothing; callers subclass it and override run to act on the bound
     * binder.
     */
    public static class BinderCallback {

        public void run(HostServiceBinder binder) {
        }
    }

    public void doStartService() {
        Intent startIntent = new Intent(context.getApplicationContext(), HostService.class);
        context.getApplicationContext().startService(startIntent);
    }

    void doBindServiceWithoutStart() {

        if (isBound) {
        }

    }
    /**
     * Starting before binding keeps the service running after an unbind, until stopSelf is called;
     * BIND_AUTO_CREATE creates it if it is not yet running.
     */
    public void doBindService() {
        if (!isBound) {
            doStartService();
            Intent bindIntent = new Intent(context, HostService.class);
            context.getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast holds for an in-process binding, where onBind hands back the ServiceBinder
            // object itself.
            HostService.ServiceBinder b = (HostService.ServiceBinder) binder;
            hostService = b.getService();
            isBound = true;

            if(onBindCb != null) {
                onBindCb.run(HostServiceBinder.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
        }
    };
}
