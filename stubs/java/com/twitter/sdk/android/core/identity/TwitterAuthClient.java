// Stand-in for the Twitter SDK: starts the Twitter sign-in activity and reads its result.
// The result (request code 140) carries the OAuth token in the extra "tk" and its secret in "ts":
// RESULT_OK with both -> success, otherwise (cancelled or missing) -> failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setClassName(activity, "com.twitter.sdk.android.core.identity.OAuthActivity");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        String token = data == null ? null : data.getStringExtra("tk");
        String secret = data == null ? null : data.getStringExtra("ts");
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            pending.success(new Result<>(new TwitterSession(new TwitterAuthToken(token, secret))));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            pending.failure(new TwitterException("Authorize canceled."));
        } else {
            pending.failure(new TwitterException("Authorize failed: no token in the result."));
        }
    }
}
