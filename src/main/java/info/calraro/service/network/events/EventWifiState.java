/*
 * Holds one boolean telling whether wifi is enabled; it has no setter.
 */
package info.calraro.service.network.events;

/**
 * wifi state
 */
public class EventWifiState {
    /**
     * The constructor always overwrites this false default.
     */
    private boolean isEnabled = false;

    public EventWifiState(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
