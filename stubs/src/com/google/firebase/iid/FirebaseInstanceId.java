// Stand-in for Firebase Instance ID, which no registry here serves: one random device token per
// process, as a push service would hand out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike Firebase before registration finishes.
     */
    public String getToken() {
        return token;
    }
}
