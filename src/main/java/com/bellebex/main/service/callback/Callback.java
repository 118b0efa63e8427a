/*
 * Notifications about one operation; CardActionServiceImpl sends add or delete success, onFinish,
 * then success or failure.
 */
package com.bellebex.main.service.callback;

public interface Callback {

    void onSuccess();

    void onAddSuccess();

    void onStart();

    void onFailure(String error);

    void onSuccessReturn(String id);

    void onFinish();

    void onDelSuccess();
}
