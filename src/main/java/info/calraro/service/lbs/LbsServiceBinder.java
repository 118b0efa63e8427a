package info.calraro.service.lbs;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * lbs-service 外观
 */
public class LbsServiceBinder {
	private boolean isBound;
	private LbsService lbsService;
	Context context;
	BinderCallback onBindCb;

	/**
     * Checks if the service is running.
     * @param context context
     * @return true or false
     */
    public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LbsService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public LbsServiceBinder(Context context) { this.context = context; }

	public boolean getIsBound() {
		return isBound;
	}

	public LbsService getService() {
		return lbsService;
	}

	public void doKillService() {
		if (lbsService != null && isBound) {
			lbsService.shutdownService();
			context.getApplicationContext().unbindService(serviceConnection);
			isBound = false;
		}
	}

	public void doCallAndBindService(BinderCallback cb) {
        if (isBound)
            cb.run(this);
        this.onBindCb = cb;
		doBindService();
	}

	public void doStartService() {
		Intent lbsService = new Intent(context.getApplicationContext(),LbsService.class);
		context.getApplicationContext().startService(lbsService);
	}

	void doBindServiceWithoutStart() {
		if (isBound) {}
	}

	public void doBindService() {
		if (!isBound) {
			doStartService();
			context.getApplicationContext().bindService(new Intent(context, LbsService.class),serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

            // This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            LbsService.ServiceBinder binder = (LbsService.ServiceBinder) service;

            LbsServiceBinder.this.lbsService = binder.getService();
			LbsServiceBinder.this.isBound = true;

			if (onBindCb != null)
				onBindCb.run(LbsServiceBinder.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			isBound = false;
		}
	};

    public static class BinderCallback {
        public void run(LbsServiceBinder binder){};
    }



}
