package com.galsavio.android.uvp.player.offline.dao;

/**
 * This class holds the settings that are used by the downloader at runtime.
 *
 */
public class DownloaderSettings {

    /**
    * These variables represent the different types of network connections on the device.
    */
    public static final int CONNECTION_ANY = 0;
    public static final int CONNECTION_MOBILE = 1;
    public static final int CONNECTION_ETHERNET = 2;
    public static final int CONNECTION_WIFI = 3;

    /**
     * Default headroom is 1024 * 1024 = 1,048,576; the unit is not fixed here, and the value is
     * stored as given with no range check.
     */
    private long headroom = 1024 * 1024;
    /**
     * Default bitrate of 900000, used until setBitrate replaces it; no bounds are enforced.
     */
    private long bitrate = 900000;
    /**
     * Holds one of the CONNECTION_* constants, but any int is accepted by the setter.
     */
    private int connectionType = CONNECTION_ANY;
    /**
     * -1 is the default and sits outside any real battery level, so it can mark that no minimum is
     * set.
     */
    private int minimumBatteryState = -1;
    /**
     * Null until setDownloadPath is called, so readers of getDownloadPath must handle null.
     */
    private String downloadPath = null;

    /**
     * This method retrieves the download path.
     *
     * @return The download path.
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * This sets the download path.
     *
     * @param downloadPath The download path.
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * This retrieves the minimum battery state.
     *
     * @return The minimum battery state.
     */
    public int getMinimumBatteryState() {
        return minimumBatteryState;
    }

    /**
     * This sets the minimum battery state.
     *
     * @param minimumBatteryState The minimum battery state.
     */
    public void setMinimumBatteryState(int minimumBatteryState) {
        this.minimumBatteryState = minimumBatteryState;
    }

    /**
     * This retrieves the connection type.
     *
     * @return The connection type.
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * This sets the connection type.
     *
     * @param connectionType The connection type.
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * This sets the headroom.
     *
     * @param headroom This is the headroom.
     */
    public void setHeadRoom(long headroom) {
        // The method is spelled setHeadRoom while the getter is getHeadroom; callers must use
        // these exact names.
        this.headroom = headroom;
    }

    /**
    * This method gets the headroom.
    *
    * @return  The headroom.
    */
    public long getHeadroom() {
        return headroom;
    }

    /**
     * This method gets the bit rate.
     *
     * @return The bit rate.
     */
    public long getBitrate() {
        return bitrate;
    }

    /**
     * This method sets the bitrate.
     *
     * @param bitrate The bit rate.
     */
    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
}
