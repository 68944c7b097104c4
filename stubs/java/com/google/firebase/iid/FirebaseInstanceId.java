// Stand-in for Firebase Instance ID (Google's cloud service, not served by any registry here).
// The token is made once per process, at random.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * This token is never null and is new in each process; the library's getToken() may return
     * null before a token is issued.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
