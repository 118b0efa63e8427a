/*
 * Reacts to network broadcasts by checking whether a connected active network exists. If there is
 * none, it posts a NetworkDownEvent on the shared Otto bus. Nothing is posted while the device is
 * online.
 */
package info.calraro.service.network.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellebex.main.Logger;
import com.squareup.otto.Bus;

import info.calraro.support.misc.NetworkDownEvent;
import info.calraro.modules.OttoBus;

public class NetworkReceiver extends BroadcastReceiver {
    public static final String TAG = "NetworkReceiver";
    private Bus eventBus;
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG,"network bcast rx: "+intent.getAction());
        // The bus is fetched from the singleton on each broadcast, not kept from construction.
        eventBus = OttoBus.getInstance().getOttoBus();
        // A NullPointerException in the check or the post is printed and swallowed, so that
        // broadcast posts no event.
        try{
            if(! isOnline(context)){
                eventBus.post(new NetworkDownEvent());
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    public boolean isOnline(Context context){

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
