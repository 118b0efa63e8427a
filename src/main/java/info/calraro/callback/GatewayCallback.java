/*
 * Declares an interface with two no-argument handlers, onSuccess and onFailure.
 */
package info.calraro.callback;

public interface GatewayCallback {
    void onSuccess();
    void onFailure();
}
