/*
 * Leaves onStart empty; subclasses still implement the other six Callback methods.
 */
package com.bellebex.main.service.callback;

public abstract class StartCallbackAdapter extends BaseCallback {

    @Override
    public void onStart() {

    }
}
