// Stand-in for com.sina.weibo.sdk.exception.WeiboException, the Sina Weibo SDK error type.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
