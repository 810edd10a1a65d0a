// Stand-in for com.facebook.FacebookCallback, the result listener of the Facebook SDK 4.x.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
