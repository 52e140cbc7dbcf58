package com.galsavio.android.uvp.player.offline.dao;

import java.util.Map;

/**
 * A class encapsulation of some required properties for playing back cached videos.
 */
public class ExternalDownloaderVideoData {

    /**
     * One of these values is passed in as drmType; the constructor does not check that it matches
     * one of them.
     */
    public static final int DRM_TYPE_STANDARD = 0;
    public static final int DRM_TYPE_WIDEVINE = 1;
    public static final int DRM_TYPE_PLAYREADY = 2;
    public static final int DRM_TYPE_CLEARKEY = 3;

    /**
     * -1 marks content that cannot be handled, keeping it apart from the non-negative known types.
     */
    public static final int CONTENT_TYPE_UNSUPPORTED = -1;
    public static final int CONTENT_TYPE_DASH = 0;
    public static final int CONTENT_TYPE_HLS = 1;
    public static final int CONTENT_TYPE_OTHER = 2;

    /**
     * All fields are final and set once in the constructor, so an instance never changes after it
     * is built.
     */
    private final int drmType;
    private final String drmUri;
    private final String contentUri;
    private final int contentType;
    /**
     * The map passed in is stored as is, so later changes made by the caller show through
     * getSubtitleUriMap.
     */
    private final Map<String, String> subtitleUriMap;

    /**
     * Constructor for the ExternalDownloaderVideoData object.
     *
     * @param drmType The DRM type.
     * @param drmUri The DRM URI.
     * @param contentUri The content URI.
     * @param contentType The content type.
     * @param subtitleUriMap The subtitle URI mapping.
     */
    public ExternalDownloaderVideoData(final int drmType, final String drmUri, final String contentUri,
            final int contentType, final Map<String, String> subtitleUriMap) {
        this.drmType = drmType;
        this.drmUri = drmUri;
        this.contentUri = contentUri;
        this.contentType = contentType;
        // No argument is checked, so any of the URIs or the map may be null.
        this.subtitleUriMap = subtitleUriMap;
    }

    /**
     * Returns the DRM type.
     * @return The DRM type.
     */
    public int getDrmType() {
        return drmType;
    }

    /**
     * Gets the DRM URI.
     *
     * @return The DRM URI.
     */
    public String getDrmUri() {
        return drmUri;
    }

    /**
     * Gets the content URI.
     *
     * @return The content URI.
     */
    public String getContentUri() {
        return contentUri;
    }

    /**
     * Returns the content type.
     *
     * @return The content type.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Gets the sub title URI mapping.
     *
     * @return The sub title URI mapping.
     */
    public Map<String, String> getSubtitleUriMap() {
        return subtitleUriMap;
    }
}
