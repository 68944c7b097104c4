// Stand-in for Firebase Cloud Messaging (Google's cloud service, not served by any registry here).
// Subscribing records the topic in TOPICS.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FirebaseMessaging {
    public static final Set<String> TOPICS = Collections.synchronizedSet(new HashSet<String>());
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Any name is recorded here; the library throws IllegalArgumentException for topic names
        // outside its allowed format.
        TOPICS.add(topic);
    }
}
