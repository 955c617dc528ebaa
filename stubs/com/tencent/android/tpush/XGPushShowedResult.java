// Stand-in for Tencent XG push: the result type that a receiver callback is handed.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
