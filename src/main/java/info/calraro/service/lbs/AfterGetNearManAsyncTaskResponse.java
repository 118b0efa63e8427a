/*
 * Callback contract that GetNearMan calls once its nearby-people lookup finishes.
 */
package info.calraro.service.lbs;

/**
 * 获取身边人任务执行完毕时的回调
 */
public interface AfterGetNearManAsyncTaskResponse {
    void getNearManSuccess();
    void getNearManFail();
}
