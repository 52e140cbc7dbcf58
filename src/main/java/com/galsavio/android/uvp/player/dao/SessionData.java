package com.galsavio.android.uvp.player.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Session data applied to ad requests: custom properties.
 */
public final class SessionData {

    private final Map<String, Object> customMetadata = new HashMap<>();

    /**
     * Returns the live map, so callers change the session's custom properties directly.
     */
    public Map<String, Object> getCustomMetadata() {
        return customMetadata;
    }
}
