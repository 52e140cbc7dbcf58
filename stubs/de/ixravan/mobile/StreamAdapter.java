/*
 * Stand-in for the Kantar SpringStreams SDK (de.ixravan.mobile, not served by any registry): what
 * the player tells the sensor about a stream when the sensor asks.
 */
package de.ixravan.mobile;

public interface StreamAdapter {

    Meta getMeta();

    /** Playhead in seconds. */
    int getPosition();

    /** Duration in seconds, 0 for live. */
    int getDuration();

    int getWidth();

    int getHeight();

    boolean isCasting();

    /** The player and screen the stream plays on. */
    interface Meta {

        String getPlayerName();

        String getPlayerVersion();

        int getScreenWidth();

        int getScreenHeight();
    }
}
