/*
 * Wraps the Android WifiInfo of a wifi connection so it can be passed along.
 */
package info.calraro.service.network.events;

import android.net.wifi.WifiInfo;

/**
 * wifi connected
 */
public class EventWifiConnected {
    private WifiInfo wifiInfo;

    /**
     * Stores the reference as given and does not reject null.
     */
    public EventWifiConnected(WifiInfo wi) {
        wifiInfo = wi;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }
}
