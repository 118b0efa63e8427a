/*
 * Keeps a WifiManager looked up from the context given at construction, but ignores every
 * broadcast it receives.
 */
package info.calraro.service.network.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiScanReceiver extends BroadcastReceiver {

    private WifiManager wifiManager;
    private Context context;

    /**
     * The context must be non-null, since the Wi-Fi service is looked up at once.
     */
    public WifiScanReceiver(Context context){

        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    @SuppressLint("UseValueOf")
    public void onReceive(Context context, Intent intent) {
    }
}
