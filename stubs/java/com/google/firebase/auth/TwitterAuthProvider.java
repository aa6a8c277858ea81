// Stand-in for Firebase Auth: makes credentials from Twitter tokens.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    private TwitterAuthProvider() {
    }

    /** The user is known by the token; the secret only goes with it. */
    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", token);
    }
}
