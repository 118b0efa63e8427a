package info.calraro.service.network.events;

/**
 * the ap state change
 */
public class EventNSApState {
    /**
     * The false default is always replaced by the only constructor's argument.
     */
    private boolean isEnabled = false;

    /**
     * construct with only state
     */
    public EventNSApState(boolean is) {
        isEnabled = is;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
