package info.calraro.service.network.events;

import android.net.wifi.WifiInfo;

/**
 * on the stage of "as wifi phase", we connected to an ap
 */
public class AWPConnectedAP {
    private WifiInfo wifiInfo;

    /**
     * Stores the given WifiInfo reference; a null argument is stored and returned.
     */
    public AWPConnectedAP(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }
}
