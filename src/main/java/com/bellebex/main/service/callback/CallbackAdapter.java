/*
 * Supplies empty bodies for five Callback methods, so subclasses need only implement onSuccess and
 * onFailure.
 */
package com.bellebex.main.service.callback;

public abstract class CallbackAdapter extends BaseCallback {

    @Override
    public void onSuccessReturn(String id) {

    }

    @Override
    public void onDelSuccess() {

    }

    @Override
    public void onAddSuccess() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }
}
