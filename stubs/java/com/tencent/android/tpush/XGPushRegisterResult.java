/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves: the
 * device token a registration gave.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
