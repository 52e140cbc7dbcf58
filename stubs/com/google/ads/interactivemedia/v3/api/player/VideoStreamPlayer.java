/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

/**
 * The application's player of a DAI stream: the SDK hands it the stream URL to play.
 */
public interface VideoStreamPlayer {

    void loadUrl(String url, List<HashMap<String, String>> subtitles);
}
