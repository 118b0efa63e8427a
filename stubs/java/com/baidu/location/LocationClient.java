/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves; the device's
 * position comes from a setting instead of GPS or the network. Once started, the client hands its
 * listeners a BDLocation at once and then every scan span (when the span is 1000 ms or more), on
 * the main thread. The position is read each time from the system properties location.latitude
 * and location.longitude (degrees): with both set the result is a GPS fix (type 61); without them
 * there is no fix (type 62).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentLocation();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        handler.post(scan);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    private static BDLocation currentLocation() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String latitude = System.getProperty("location.latitude");
        String longitude = System.getProperty("location.longitude");
        if (latitude == null || longitude == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, time, 0, 0, 0f);
        }
        return new BDLocation(BDLocation.TypeGpsLocation, time, Double.parseDouble(latitude),
                Double.parseDouble(longitude), 10f);
    }
}
