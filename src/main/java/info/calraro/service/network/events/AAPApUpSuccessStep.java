/*
 * Carries an optional text label telling where an AP-startup-success step came from.
 */
package info.calraro.service.network.events;

/**
 * as ap startup successfully
 */
public class AAPApUpSuccessStep {
    private String fromwhere;

    /**
     * Leaves the label null, so getFromwhere returns null.
     */
    public AAPApUpSuccessStep() {
    }

    public AAPApUpSuccessStep(String fromwhere) {
        this.fromwhere = fromwhere;
    }

    public String getFromwhere() {
        return fromwhere;
    }
}
