/*
 * Declares an interface with two no-argument handlers for the sync outcomes named by its methods.
 */
package info.calraro.callback;

public interface UserRegCallback {
    public void userRegSyncGatewaySuccess();
    public void userRegSyncGatewayFail();
}
