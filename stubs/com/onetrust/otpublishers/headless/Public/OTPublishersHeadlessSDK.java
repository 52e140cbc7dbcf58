/*
 * Stand-in for the OneTrust headless consent SDK (OTPublishersHeadlessSDK): keeps the user's consent
 * as the IAB US privacy string in the app's default preferences (key IABUSPrivacy_String), where
 * the real SDK writes it and the app reads it for its ad requests. No consent data is fetched: the
 * string starts as "notice given, sale not opted out, not under LSPA" and the preference centre
 * toggles the opt-out of sale.
 */
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

public class OTPublishersHeadlessSDK {

    public static final String US_PRIVACY_KEY = "IABUSPrivacy_String";
    private static final String DEFAULT_US_PRIVACY = "1YNN";

    private final Context context;

    public OTPublishersHeadlessSDK(final Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void startSDK(final String domainUrl, final String domainId, final String languageCode,
                         final Object params, final OTCallback callback) {
        if (domainUrl == null || domainUrl.isEmpty() || domainId == null || domainId.isEmpty()) {
            callback.onFailure(new OTResponse("OneTrust", 400, "domain url and id are required"));
            return;
        }
        final SharedPreferences prefs = preferences();
        if (prefs.getString(US_PRIVACY_KEY, null) == null) {
            prefs.edit().putString(US_PRIVACY_KEY, DEFAULT_US_PRIVACY).apply();
        }
        callback.onSuccess(new OTResponse("OneTrust", 200, "consent data for " + domainId + " (" + languageCode + ") ready"));
    }

    /** The preference centre's one choice here: the opt-out of sale, flipped on each showing. */
    public void showPreferenceCenterUI(final AppCompatActivity activity) {
        // No preference centre is shown and the activity is ignored here, unlike the real SDK,
        // whose preference centre lets the user make the choice.
        final SharedPreferences prefs = preferences();
        final String current = prefs.getString(US_PRIVACY_KEY, DEFAULT_US_PRIVACY);
        final char optOut = current.length() > 2 && current.charAt(2) == 'Y' ? 'N' : 'Y';
        prefs.edit().putString(US_PRIVACY_KEY, current.substring(0, 2) + optOut + current.substring(3)).apply();
    }
}
