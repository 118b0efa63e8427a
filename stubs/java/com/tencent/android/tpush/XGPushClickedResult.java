/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves: a
 * clicked notification. No push server, so no notification is ever clicked.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
