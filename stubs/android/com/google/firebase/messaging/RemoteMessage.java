// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message and its priority.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Map<String, String> data;
    private final int priority;

    public RemoteMessage(Map<String, String> data, int priority) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.priority = priority;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getPriority() {
        return priority;
    }
}
