// Stand-in for com.tencent.mm.sdk.modelbase.BaseResp, the WeChat SDK's reply to a request; the
// app only passes it around, so it carries just the reply's error code (0 = OK).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
