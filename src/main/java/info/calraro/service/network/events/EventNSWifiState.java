/*
 * Holds one boolean, set at construction, telling whether wifi is enabled.
 */
package info.calraro.service.network.events;

/**
 * wifi state
 */
public class EventNSWifiState {
    /**
     * The false default is always replaced by the constructor argument.
     */
    private boolean isEnabled = false;

    public EventNSWifiState(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
