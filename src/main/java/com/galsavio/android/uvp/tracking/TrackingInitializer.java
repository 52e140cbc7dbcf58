package com.galsavio.android.uvp.tracking;

import com.galsavio.android.uvp.player.config.dao.Value;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the trackers: they split the app's tracking metadata into the config, context
 * and data maps that the tracking configuration's expressions read ({config.x}, {context.x},
 * {data.x}), add ad metadata and read tracker flags. Its presence also tells the SDK that the
 * tracking library is there.
 *
 * @exclude
 */
public final class TrackingInitializer {

    private static final String CONFIG_PREFIX = "config.";
    private static final String CONTEXT_PREFIX = "context.";
    private static final String DATA_PREFIX = "data.";

    private TrackingInitializer() {
    }

    /*************************************************************************
     * Copy the parameters and make each prefixed one ("context.appName") also available under its
     * plain name ("appName"), unless that name is given itself.
     * @param params the app's tracking metadata.
     * @return the remapped copy.
     *************************************************************************/
    public static Map<String, Object> remapParameterNames(final Map<String, Object> params) {
        final Map<String, Object> remapped = new HashMap<>();
        if (params == null) {
            return remapped;
        }
        remapped.putAll(params);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // For example, "context.appName" = "A" also gives "appName" = "A".
            final String name = getPlainName(entry.getKey());
            // Checks the input, not the copy, so an explicitly given plain name always wins. If
            // two prefixes share a plain name ("config.x", "data.x"), whichever the map iterates
            // last wins.
            if (name != null && !params.containsKey(name)) {
                remapped.put(name, entry.getValue());
            }
        }
        return remapped;
    }

    /*************************************************************************
     * Put each prefixed parameter into its map under its plain name ("context.appId" into the
     * context map as "appId"); plain names are left out. Null values are left out, so defaults
     * already in the maps stay.
     *************************************************************************/
    public static void initParamMaps(final String playerId, final Map<String, Object> params, final Map<String, Object> configMap,
                                     final Map<String, Object> contextMap, final Map<String, Object> dataMap) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // Skipping nulls leaves defaults the caller already put in the maps.
            if (key == null || value == null) {
                continue;
            }
            // The prefixes don't overlap, so each key lands in at most one map.
            if (key.startsWith(CONFIG_PREFIX)) {
                configMap.put(key.substring(CONFIG_PREFIX.length()), value);
            } else if (key.startsWith(CONTEXT_PREFIX)) {
                contextMap.put(key.substring(CONTEXT_PREFIX.length()), value);
            } else if (key.startsWith(DATA_PREFIX)) {
                dataMap.put(key.substring(DATA_PREFIX.length()), value);
            }
        }
    }

    /*************************************************************************
     * Read a tracker flag from the processed tracking configuration: true for Boolean true or
     * the string "true".
     *************************************************************************/
    public static boolean getFieldFlag(final String playerId, final String module, final String field) {
        final Value value = UVPAPI.getInstance().getTrackingConfigurationValue(playerId, module, field, false);
        // The match is case-insensitive, so "TRUE" also counts. Anything else reads as false, as
        // does a missing value.
        return value != null && Boolean.parseBoolean(String.valueOf(value.getValue()));
    }

    /*************************************************************************
     * Put the current ad's metadata into the data map (adId, adCreativeId, adPodPosition "PRE",
     * "MID" or "POST", adPod, adDuration in seconds, adStartTime in seconds), with any extra ad
     * values given.
     *************************************************************************/
    public static void setAdMetadata(final String playerId, final String podPosition, final Map<String, Object> extraAdData,
                                     final Map<String, Object> contextMap, final Map<String, Object> configMap,
                                     final Map<String, Object> dataMap, final VideoAd videoAd) {
        // Always written, even without an ad. With a null ad, values from an earlier ad stay in
        // the map.
        dataMap.put("adPodPosition", podPosition == null ? "" : podPosition);
        if (videoAd != null) {
            dataMap.put("adId", videoAd.getAdId() == null ? "" : videoAd.getAdId());
            dataMap.put("adCreativeId", videoAd.getCreativeId() == null ? "" : videoAd.getCreativeId());
            dataMap.put("adPod", videoAd.getPod());
            // Divided by 1000 to give seconds, so 15000 becomes 15.
            dataMap.put("adDuration", videoAd.getDuration() / 1000);
            dataMap.put("adStartTime", videoAd.getStartTime() / 1000);
        }
        // Added last, so extra values replace the computed ones under the same key, such as adId.
        if (extraAdData != null) {
            dataMap.putAll(extraAdData);
        }
    }

    /**
     * Returns null for plain or null keys, which callers use to skip them.
     */
    private static String getPlainName(final String key) {
        if (key == null) {
            return null;
        }
        for (String prefix : new String[] {CONFIG_PREFIX, CONTEXT_PREFIX, DATA_PREFIX}) {
            if (key.startsWith(prefix)) {
                return key.substring(prefix.length());
            }
        }
        return null;
    }
}
