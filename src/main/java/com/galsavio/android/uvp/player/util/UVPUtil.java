package com.galsavio.android.uvp.player.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Public helpers of the UVP SDK.
 */
public final class UVPUtil {

    private UVPUtil() {
    }

    /*************************************************************************
     * Check whether the device has a touch screen.
     * @param context the application context.
     * @return true if touch input is available.
     *************************************************************************/
    public static boolean isTouchEnabled(final Context context) {
        // Asks the package manager whether the touchscreen system feature is declared.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /*************************************************************************
     * Remove the byte order mark, turn control characters (line breaks, tabs) into spaces and
     * trim.
     * @param content the content.
     * @return the trimmed content, null for null.
     *************************************************************************/
    public static String trimSpecialCharacters(final String content) {
        // The BOM is removed, not turned into a space. \p{Cntrl} covers the ASCII controls 0-31
        // and 127, so "a\tb\r\n" becomes "a b".
        return content == null ? null : content.replace("\uFEFF", "").replaceAll("\\p{Cntrl}", " ").trim();
    }
}
