// Stand-in for the Firebase Realtime Database client: a value that the store works out on write.
package com.google.firebase.database;

public class ServerValue {
    /** Adds delta to the number stored at the path when written there; no number counts as 0. */
    public static Object increment(long delta) {
        return new Increment(delta);
    }

    static class Increment {
        final long delta;

        Increment(long delta) {
            this.delta = delta;
        }
    }
}
