/*
 * Listens for wifi scan-results broadcasts and, depending on static progress fields of
 * SmarterWifiService, posts ScanApEvent, StartApEvent, or both, on the application's Otto bus.
 */
package info.calraro.service.network.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.bellebex.main.Logger;

import info.calraro.core.AppComponent;
import info.calraro.service.network.NetworkPhase;
import info.calraro.service.network.NetworkState;
import info.calraro.service.network.event.ScanApEvent;
import info.calraro.service.network.event.StartApEvent;

public class ScanResultsReceiver extends BroadcastReceiver {
    public static final String TAG = "ScanResultsReceiver";
    private com.squareup.otto.Bus eventBus;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The bus is looked up again on every broadcast, so this field holds whatever instance
        // AppComponent returned last.
        eventBus = AppComponent.getInstance().getBus();
        String action = intent.getAction();
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            Logger.log(TAG, "crap: SCAN_RESULTS_AVAILABLE_ACTION");
            // This check and the next are independent ifs, so one broadcast can post both events
            // when both conditions hold.
            if(NetworkPhase.SP_DO_SCAN_AP == SmarterWifiService.currentStep){
                eventBus.post(new ScanApEvent());
            }
            // Both conditions must hold: the phase is AS_AP_PHASE and the step is
            // AAP_STARTUP_AP_WAITING. Because equals is called on the constants, a null phase or
            // step from SmarterWifiService simply fails the test.
            if(NetworkState.AS_AP_PHASE.equals(
                    SmarterWifiService.getCurrentPhase()) &&
                    NetworkPhase.AAP_STARTUP_AP_WAITING.equals(
                            SmarterWifiService.getCurrentStep())){
                eventBus.post(new StartApEvent());
            }
        }
    }
}
