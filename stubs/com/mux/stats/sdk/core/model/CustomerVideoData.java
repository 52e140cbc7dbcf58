/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): the video fields
 * of a Mux view.
 */
package com.mux.stats.sdk.core.model;

/**
 * Setters store a Mux view's video fields under snake_case keys, and a null value removes the key;
 * only the duration has a getter, which reads back the stored Long.
 */
public class CustomerVideoData extends CustomerFields {

    public void setVideoContentType(final String videoContentType) {
        put("video_content_type", videoContentType);
    }

    public void setVideoTitle(final String videoTitle) {
        put("video_title", videoTitle);
    }

    public void setVideoId(final String videoId) {
        put("video_id", videoId);
    }

    public void setVideoStreamType(final String videoStreamType) {
        put("video_stream_type", videoStreamType);
    }

    public void setVideoIsLive(final Boolean videoIsLive) {
        put("video_is_live", videoIsLive);
    }

    public void setVideoCdn(final String videoCdn) {
        put("video_cdn", videoCdn);
    }

    public void setVideoDuration(final Long videoDuration) {
        put("video_duration", videoDuration);
    }

    /** The duration last set, or null when none was set. */
    public Long getVideoDuration() {
        return (Long) get("video_duration");
    }

    public void setVideoEncodingVariant(final String videoEncodingVariant) {
        put("video_encoding_variant", videoEncodingVariant);
    }

    public void setVideoLanguageCode(final String videoLanguageCode) {
        put("video_language_code", videoLanguageCode);
    }

    public void setVideoProducer(final String videoProducer) {
        put("video_producer", videoProducer);
    }

    public void setVideoSeries(final String videoSeries) {
        put("video_series", videoSeries);
    }

    public void setVideoVariantId(final String videoVariantId) {
        put("video_variant_id", videoVariantId);
    }

    public void setVideoVariantName(final String videoVariantName) {
        put("video_variant_name", videoVariantName);
    }

    public void setVideoSourceUrl(final String videoSourceUrl) {
        put("video_source_url", videoSourceUrl);
    }
}
