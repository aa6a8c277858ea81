// Stand-in for the Twitter SDK: a failed request such as a cancelled sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
