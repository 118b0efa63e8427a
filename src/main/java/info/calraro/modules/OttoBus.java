/*
 * Lazily creates and shares one Otto event Bus. ThreadEnforcer.ANY lets events be posted and
 * handlers be registered from any thread, and the synchronized getInstance keeps concurrent first
 * calls from building two instances.
 */
package info.calraro.modules;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class OttoBus {
    public static final String TAG = "OttoBus";

    private static OttoBus uniqueInstance; //实例

    private Bus ottoBus;

    private OttoBus() {
        ottoBus = new Bus(ThreadEnforcer.ANY);
    }

    public static synchronized OttoBus getInstance() {

        if (uniqueInstance == null) {
            uniqueInstance = new OttoBus();
        }
        return uniqueInstance;
    }

    public Bus getOttoBus() {
        return ottoBus;
    }
}
