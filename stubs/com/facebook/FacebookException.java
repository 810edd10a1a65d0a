// Stand-in for com.facebook.FacebookException, the Facebook SDK 4.x error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
