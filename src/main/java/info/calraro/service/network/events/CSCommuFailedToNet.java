/*
 * Carries a text label naming the source of a failed communication and is marked deprecated.
 */
package info.calraro.service.network.events;

/**
 * communication failed
 */
@Deprecated
public class CSCommuFailedToNet {

    /**
     * The empty default is always replaced by the constructor argument, even null.
     */
    private String fromwhere = "";

    public CSCommuFailedToNet(String fromwhere) {
        this.fromwhere = fromwhere;
    }

    public String getFromwhere() {
        return fromwhere;
    }
}
