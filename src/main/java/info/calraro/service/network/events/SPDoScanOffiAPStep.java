package info.calraro.service.network.events;

/**
 * do scan step of the scan phase
 */
public class SPDoScanOffiAPStep {

    /**
     * The empty default is always overwritten by the constructor, so null stays null.
     */
    private String fromwhere = "";

    public SPDoScanOffiAPStep(String fromwhere) {
        this.fromwhere = fromwhere;
    }

    public String getFromwhere() {
        return fromwhere;
    }
}
