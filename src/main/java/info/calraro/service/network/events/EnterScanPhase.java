/*
 * Carries a text label saying where a request to begin a scan phase came from.
 */
package info.calraro.service.network.events;

/**
 * beginning a scan phase
 */
public class EnterScanPhase {

    private String fromwhere = "";

    public EnterScanPhase(String fromwhere) {
        this.fromwhere = fromwhere;
    }

    /**
     * Spelled with a capital W, unlike getFromwhere in the other events.
     */
    public String getFromWhere() {
        return fromwhere;
    }
}
