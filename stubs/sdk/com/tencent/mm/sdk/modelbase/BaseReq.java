// Stand-in for Tencent's WeChat SDK (com.tencent.mm.sdk), not the SDK itself: only what the app uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
