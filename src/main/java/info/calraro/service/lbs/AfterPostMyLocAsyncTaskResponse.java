/*
 * Callback contract that PostMyLocation calls once its location upload finishes.
 */
package info.calraro.service.lbs;

public interface AfterPostMyLocAsyncTaskResponse {
    void postMyLocSuccess();
    void postMyLocFail();
}
