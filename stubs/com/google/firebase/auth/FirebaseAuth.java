// Stand-in for Firebase Authentication (com.google.firebase.auth): anonymous sign-in always succeeds, with a random
// uid kept for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task is already complete when returned and the uid lives only in memory, unlike the SDK,
     * which signs in asynchronously and keeps the user.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        final FirebaseUser user = currentUser;
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        tcs.setResult(() -> user);
        return tcs.getTask();
    }
}
