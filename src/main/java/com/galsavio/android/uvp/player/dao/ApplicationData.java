package com.galsavio.android.uvp.player.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Application wide data applied to ad requests: partner (100), PPID (102), cust_params (103) and
 * custom properties.
 */
public final class ApplicationData {

    private final Map<Integer, Object> metadata = new HashMap<>();
    private final Map<String, Object> customMetadata = new HashMap<>();

    /**
     * Returns null when no value is stored for the key.
     */
    public Object getMetadata(final int key) {
        return metadata.get(key);
    }

    /**
     * Returns the live map, so callers add or remove custom properties by changing it directly.
     */
    public Map<String, Object> getCustomMetadata() {
        return customMetadata;
    }
}
