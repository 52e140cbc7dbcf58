/*
 * Stand-in for the Mux Data SDK's ExoPlayer monitor (com.mux.stats.sdk.muxstats, not served by any
 * registry). One instance is one Mux view of an ExoPlayer: it starts with the customer data, follows
 * the player's state through a listener, takes customer data updates and errors, and ends on
 * release. What the real SDK would send to the Mux collector is kept in RECORDED and logged;
 * nothing leaves the machine.
 */
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.mux.stats.sdk.core.model.CustomerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MuxStatsExoPlayer {

    private static final String TAG = "MuxStats";

    /** Every event of every view, in order: "<event> env=<key> <details>". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private final String envKey;
    private final ExoPlayer player;
    private final Player.Listener listener;
    private CustomerData customerData;
    private View playerView;
    private int screenWidth;
    private int screenHeight;
    private boolean debug;
    private boolean automaticErrorTracking = true;
    private boolean released;

    /**
     * The context and customOptions arguments are ignored in this stub, unlike the real monitor,
     * which uses both.
     */
    public MuxStatsExoPlayer(final Context context, final String envKey, final ExoPlayer player,
                             final View playerView, final CustomerData customerData, final Object customOptions) {
        this.envKey = envKey;
        this.player = player;
        this.playerView = playerView;
        this.customerData = customerData;
        // This listener reports only play, pause, buffering, end and errors, while the real
        // monitor also follows events such as seeks.
        this.listener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(final boolean isPlaying) {
                record(isPlaying ? "playing" : "pause", "position=" + player.getCurrentPosition());
            }

            @Override
            public void onPlaybackStateChanged(final int state) {
                if (state == Player.STATE_BUFFERING) {
                    record("rebuffering", "position=" + player.getCurrentPosition());
                } else if (state == Player.STATE_ENDED) {
                    record("ended", "position=" + player.getCurrentPosition());
                }
            }

            @Override
            public void onPlayerError(final ExoPlaybackException error) {
                if (automaticErrorTracking) {
                    record("error", "message=" + error.getMessage());
                }
            }
        };
        record("viewstart", String.valueOf(customerData));
        player.addListener(listener);
    }

    public void enableMuxCoreDebug(final boolean enable, final boolean verbose) {
        debug = enable || verbose;
    }

    public void setAutomaticErrorTracking(final boolean enabled) {
        automaticErrorTracking = enabled;
    }

    public void setPlayerView(final View view) {
        playerView = view;
    }

    public void setScreenSize(final int width, final int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void error(final MuxErrorException error) {
        record("error", "code=" + error.getCode() + " message=" + error.getMessage());
    }

    public void updateCustomerData(final CustomerData data) {
        customerData = data;
        record("customerdata", String.valueOf(data));
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        player.removeListener(listener);
        record("viewend", "screen=" + screenWidth + "x" + screenHeight
                + " view=" + (playerView == null ? "none" : playerView.getClass().getSimpleName()));
    }

    private void record(final String event, final String details) {
        if (released && !"viewend".equals(event)) {
            return;
        }
        final String line = event + " env=" + envKey + " " + details;
        RECORDED.add(line);
        if (debug) {
            Log.d(TAG, line);
        } else {
            Log.i(TAG, event);
        }
    }
}
