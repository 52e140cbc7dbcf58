/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad event. The SDK's presence is probed with this class; the stand-in plays no ads, so no ad
 * event is ever sent.
 */
public interface AdEvent {
}
