// Stand-in for Firebase Realtime Database (com.google.firebase.database): a cancelled read (the in-memory tree never cancels).
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
