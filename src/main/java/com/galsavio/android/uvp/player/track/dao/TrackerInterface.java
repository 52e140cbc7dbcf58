package com.galsavio.android.uvp.player.track.dao;

import android.content.Context;

import com.galsavio.android.uvp.player.dao.UVPEvent;

import java.util.List;
import java.util.Map;

/**
 * A tracker fed by the TrackerManager: it is initialized for a player and started, receives the
 * events of the types it subscribes to together with the app's tracking metadata, and is stopped
 * and unloaded when it is replaced.
 *
 * @exclude
 */
public interface TrackerInterface {

    /*************************************************************************
     * Initialize the tracker for a player.
     * @param playerId the player id.
     * @param context  the context of the player.
     *************************************************************************/
    void initialize(String playerId, Context context);

    /*************************************************************************
     * Handle an event.
     * @param event     the event.
     * @param eventData the app's tracking metadata ("context.*", "data.*" keys).
     * @return false if the tracker failed to handle the event.
     *************************************************************************/
    boolean send(UVPEvent event, Map<String, Object> eventData);

    /*************************************************************************
     * The event types this tracker is fed.
     *************************************************************************/
    List<Integer> getEventSubscriptions();

    /*************************************************************************
     * Whether the tracker must be fed on the main thread.
     *************************************************************************/
    boolean runInMainThread();

    /**
     * Called once right after initialize, before the tracker is stored and fed any event.
     */
    void start();

    /**
     * Called when the manager unloads or replaces the trackers, followed by unload. Exceptions
     * from either are caught and logged.
     */
    void stop();

    /**
     * The last call the manager makes on this tracker. Posts queued before it may still arrive
     * through send.
     */
    void unload();
}
