package com.galsavio.android.uvp.player.config;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Device specific configuration: the ad snap thresholds set for this device in the application
 * settings ("AVIA.AppSettings." + key), which make the ad snap quirks apply.
 *
 * @exclude
 */
public final class DeviceConfigManager {

    private static DeviceConfigManager thisInstance;

    private Long contentQuirkValue;
    private Long adQuirkValue;

    public static DeviceConfigManager getInstance() {
        // The class lock lets only one instance be created even when the first calls come from
        // several threads.
        synchronized (DeviceConfigManager.class) {
            if (thisInstance == null) {
                thisInstance = new DeviceConfigManager();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Read the device settings that apply to the resource about to play.
     *************************************************************************/
    public void process(final String playerId, final ResourceConfiguration configuration) {
        // Both values are read again on every call, so a setting removed since the previous
        // resource goes back to null rather than keeping its old value.
        contentQuirkValue = getSetting(Constants.CONTENT_QUIRK_KEY);
        adQuirkValue = getSetting(Constants.AD_QUIRK_KEY);
        AviaLog.d(Util.concatenate("Device config for ", playerId, ": ", contentQuirkValue, "/", adQuirkValue));
    }

    private static Long getSetting(final String key) {
        final Object value = ObjectStore.getInstance().get(Util.concatenate("AVIA.AppSettings.", key));
        // Any Number type is accepted and widened to long. A missing key or a non-numeric value
        // (for example the string "500") gives null, meaning not set.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /*************************************************************************
     * Whether the device has ad snap thresholds of its own.
     *************************************************************************/
    public boolean isQuirkNeeded(final boolean onDevice) {
        // True only on a device with at least one of the two settings. The getters below then
        // supply the DASH default for the setting that is missing.
        return onDevice && (contentQuirkValue != null || adQuirkValue != null);
    }

    public long getContentQuirkValue() {
        return contentQuirkValue != null ? contentQuirkValue : Constants.AD_SNAPFORWARD_QUIRK_DASH;
    }

    public long getAdQuirkValue() {
        return adQuirkValue != null ? adQuirkValue : Constants.AD_SNAPBACK_QUIRK_DASH;
    }

    /*************************************************************************
     * Split a comma separated list of premium audio values.
     *************************************************************************/
    public List<String> getLimitedPremiumAudioValues(final String values) {
        final List<String> items = new ArrayList<>();
        // A null argument throws NullPointerException. Blank entries and surrounding spaces are
        // dropped: " a, ,b " gives [a, b], and an empty string gives an empty list.
        for (String value : values.split(",")) {
            if (value.trim().length() > 0) {
                items.add(value.trim());
            }
        }
        return items;
    }
}
