/*
 * Holds one user id that is set at construction and has no setter afterwards.
 */
package info.calraro.service.database.events;

public class PullNearbyDataallDBFinished {
    private String userid;

    public PullNearbyDataallDBFinished(String userid) {
        this.userid = userid;
    }

    public String getUserid() {
        return userid;
    }
}
