/*
 * Declares an interface with two no-argument handlers for the sync-check outcomes named by its
 * methods.
 */
package info.calraro.callback.sync;

public interface SyncCheckCallback {
    public void checkSyncGatewaySuccess();
    public void checkSyncGatewayFail();
}
