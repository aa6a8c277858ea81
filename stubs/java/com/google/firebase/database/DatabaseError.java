// Stand-in for the Firebase Realtime Database client: the in-memory store never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
