// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging).
// The real token comes from Google Play services and Google's servers, which no machine here has:
// this one makes a random token and keeps it until deleteToken. Only the members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();
    private boolean autoInit = true;
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInit;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            StringBuilder made = new StringBuilder();
            for (int i = 0; i < 40; i++) made.append(Integer.toHexString(random.nextInt(16)));
            token = made.toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
