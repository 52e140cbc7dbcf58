package com.galsavio.android.uvp.player.dao;

import com.galsavio.android.uvp.player.core.util.Util;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class Constants {

    public static final String DASH_FILE_EXTENSION = ".mpd";
    public static final String HLS_FILE_EXTENSION = ".m3u8";
    public static final String F4V_FILE_EXTENSION = ".f4v";
    public static final String M4V_FILE_EXTENSION = ".m4v";
    public static final String MP4_FILE_EXTENSION = ".mp4";
    public static final String MPG_FILE_EXTENSION = ".mpg";
    public static final String MOV_FILE_EXTENSION = ".mov";
    public static final String MP3_FILE_EXTENSION = ".mp3";
    public static final String GPP_FILE_EXTENSION = ".3gpp";
    public static final String GPP2_FILE_EXTENSION = ".3gp";
    public static final String WEBM_FILE_EXTENSION = ".webm";

    public static final String HTTP_VERSION_1_0 = "http/1.0";
    public static final String HTTP_VERSION_1_1 = "http/1.1";
    public static final String HTTP_VERSION_2_0 = "http/2.0";

    public static final String ADOBE_STATE_FULLSCREEN = "fullScreen";
    public static final String ADOBE_STATE_INFOCUS = "inFocus";
    public static final String ADOBE_STATE_CLOSEDCAPTION = "closedCaptioning";
    public static final String ADOBE_STATE_PICTUREINPICTURE = "pictureInPicture";
    public static final String ADOBE_STATE_MUTE = "mute";

    public static final String AD_TAG_DAI_OV = "dai-ov";
    public static final String AD_TAG_DAI_OS = "dai-os";
    public static final String AD_TAG_DAI_OT = "dai-ot";
    public static final String AD_TAG_DAI_DLID = "dai-dlid";
    public static final String AD_TAG_DAI_AH = "dai-ah";
    public static final String AD_TAG_DAI_EXCL = "dai-excl";
    public static final String AD_TAG_DAI_SR = "dai-sr";
    public static final String AD_TAG_DAI_AOR = "dai-aor";
    public static final String AD_TAG_DAI_TFCD = "tfcd";

    public static final String AD_TAG_IU = "iu";
    public static final String AD_TAG_PPID = "ppid";
    public static final String AD_TAG_PARTNER = "partner";
    public static final String AD_TAG_CUST_PARAMS = "cust_params";
    public static final String AD_TAG_DESCRIPTION_URL = "description_url";
    public static final String AD_TAG_SZ = "sz";
    public static final String AD_TAG_COMPANION_SIZES = "ciu_szs";

    // A complete key=value fragment, unlike the bare key names above. It is appended as-is, with
    // no further formatting.
    public static final String AD_TAG_MUTED_AD_SZ_OVERRIDE = "sz=640x483";
    // Also a ready-made query fragment containing two parameters joined by "&".
    public static final String AD_TAG_PRIVACY = "rdp=1&us_privacy=1YNN";

    // TYPE_CC, which is 3, also serves as the URL-encoded case in formatCUST_PARAMS. Changing its
    // value silently changes that method's behaviour.
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_CC = 3;

    public static final String UNDEFINED_VALUE = "undefined";
    public static final String NULL_VALUE = "null";

    public static final String ALL_PLAYERS_ID = "AVIA.playerConfig";

    public static final int VIDEO_SCALING_MODE_DEFAULT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    public static final String CHARSET_ENCODING = com.galsavio.android.uvp.player.core.util.Constants.CHARSET_ENCODING;

    public static final int DELAY_SHORT = 10;
    public static final int DELAY_MEDIUM = 100;
    public static final int DELAY_LONG = 1000;

    /**
     * Formats "Ad Unit" for Ad Tag.
     *
     * @param value the "Ad Unit"
     * @return VAST Parameter key-value
     */
    public KeyValue formatIU(String value) {
        // Instance methods rather than static ones, so callers need a Constants object. Each call
        // returns a new KeyValue.
        KeyValue tag = new KeyValue();
        tag.setKey(AD_TAG_IU);
        tag.setValue(value);
        return tag;
    }

    /**
     * Gets "PPID" for Ad Tag.
     *
     * @param value the "PPID"
     * @return VAST Parameter key-value
     */
    public KeyValue formatPPID(String value) {
        KeyValue tag = new KeyValue();
        tag.setKey(AD_TAG_PPID);
        tag.setValue(value);
        return tag;
    }

    /**
     * Gets "PARTNER ID" for Ad Tag.
     *
     * @param value the "PARTNER ID"
     * @return VAST Parameter key-value
     */
    public KeyValue formatPARTNER(String value) {
        KeyValue tag = new KeyValue();
        tag.setKey(AD_TAG_PARTNER);
        tag.setValue(value);
        return tag;
    }

    /**
     * Gets "Position In Stream" for Ad Tag.
     *
     * @param startTime the start time of the ad schedule rule
     * @param endTime the end time of the ad schedule rule
     * @return VAST Parameter key-value
     */
    public KeyValue formatDAI_SR(long startTime, long endTime) {
        KeyValue value = new KeyValue();
        value.setKey(Constants.AD_TAG_DAI_SR);
        // Only positive times are written, and 0 or negative means that side is left open. For
        // example, (30, 0) gives "30:", (0, 60) gives ":60" and (30, 60) gives "30:60". If neither
        // is positive, the value stays null and only the key is set.
        if (startTime > 0 && endTime > 0) {
            value.setValue(Util.concatenate(startTime, ":", endTime));
        } else if (startTime > 0) {
            value.setValue(Util.concatenate(startTime, ":"));
        } else if (endTime > 0) {
            value.setValue(Util.concatenate(":", endTime));
        }
        return value;
    }

    /**
     * Gets "Ad Targeting Parameters" for Ad Tag.
     *
     * @param queryParametersType the encoding type: 3 for URL-encoded separators, 4 for plain separators
     * @param vk list of keys
     * @param vv list of values, must be in list matching keys
     * @return VAST Parameter key-value
     */
    public KeyValue formatCUST_PARAMS(int queryParametersType, List<String> vk, List<String> vv) {
        KeyValue values = new KeyValue();
        switch (queryParametersType){
            // Separators are URL-encoded here, "%3D" for "=" and "%26" for "&", so the whole
            // string can sit inside another query parameter. For keys [a,b] and values [1,2] the
            // result is "a%3D1%26b%3D2". Keys and values themselves are not encoded.
            case Constants.TYPE_CC:
                values.setKey(Constants.AD_TAG_CUST_PARAMS);
                // If the lists differ in length, nothing is appended and the value stays null,
                // while the key is still set. Empty lists also leave the value null.
                if (vk.size() == vv.size()) {
                    for (int i = 0; i < vk.size(); i++) {
                        if (i == 0) {
                            // The first pass concatenates the still-null value. The result
                            // therefore depends on how Util.concatenate renders null.
                            values.setValue(Util.concatenate(values.getValue(), vk.get(i), "%3D", vv.get(i)));
                        } else {
                            values.setValue(Util.concatenate(values.getValue(), "%26", vk.get(i), "%3D", vv.get(i)));
                        }
                    }
                }
                break;
            // Same as above, but with plain "=" and "&", giving "a=1&b=2".
            case 4:
                values.setKey(Constants.AD_TAG_CUST_PARAMS);
                if (vk.size() == vv.size()) {
                    for (int i = 0; i < vk.size(); i++) {
                        if (i == 0) {
                            values.setValue(Util.concatenate(values.getValue(), vk.get(i), "=", vv.get(i)));
                        } else {
                            values.setValue(Util.concatenate(values.getValue(), "&", vk.get(i), "=", vv.get(i)));
                        }
                    }
                }
                break;
            default:
                // An unknown type leaves the key null and sets the value to an empty string.
                values.setValue("");
                break;
        }
        return values;
    }

    /**
     * Formats "VIDEO WIDTH X VIDEO HEIGHT" for Ad Tag.
     *
     * @param width Width in pixels of the video player.
     * @param height Height in pixels of the video player.
     * @return VAST Parameter key-value
     */
    public KeyValue formatSZ(int width, int height) {
        KeyValue value = new KeyValue();
        value.setKey(Constants.AD_TAG_SZ);
        // For example, 640 and 480 give "640x480". Sizes are not checked, so 0 or negative values
        // go through unchanged.
        value.setValue(Util.concatenate(width, "x", height));
        return value;
    }

    public static class KeyValue {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
