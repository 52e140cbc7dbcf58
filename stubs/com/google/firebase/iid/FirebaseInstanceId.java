/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): one random
 * instance id per process, in the real id's form (22 URL-safe base64 characters).
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String id;

    /**
     * New on every start; the real id is kept across app restarts.
     */
    private FirebaseInstanceId() {
        final UUID uuid = UUID.randomUUID();
        final byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
