/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Identity: hands out this install's
 * Experience Cloud id (made once and kept in the app's preferences) through the callback.
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class Identity {

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Identity");
    }

    public static void getExperienceCloudId(final AdobeCallback<String> callback) {
        final Application app = MobileCore.getApplication();
        if (app == null || !MobileCore.isRegistered("Identity")) {
            if (callback instanceof AdobeCallbackWithError) {
                ((AdobeCallbackWithError<String>) callback).fail(AdobeError.EXTENSION_NOT_INITIALIZED);
            } else {
                callback.call(null);
            }
            return;
        }
        final SharedPreferences prefs = app.getSharedPreferences("adobe_identity", 0);
        String ecid = prefs.getString("ecid", null);
        if (ecid == null) {
            // ECIDs are 38 digits; two random longs give the digits here
            final UUID uuid = UUID.randomUUID();
            ecid = String.format("%019d%019d", Math.abs(uuid.getMostSignificantBits() % 10000000000000000L),
                    Math.abs(uuid.getLeastSignificantBits() % 10000000000000000L));
            prefs.edit().putString("ecid", ecid).apply();
        }
        callback.call(ecid);
    }
}
