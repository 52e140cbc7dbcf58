/*
 * Keeps per-player state in one process-wide instance: a queue of resources to play, the resource
 * taken last, and the background threads started for each player id. Resources are queued by
 * addToPlaylist and taken in insertion order by nextFromPlaylist, which also records each one it
 * returns as the current resource. cleanup interrupts a player's threads, then stops and removes
 * its resource provider. Errors and warnings raise per-player counters in the ObjectStore and go
 * out as error events through sendError. The playlist map and the current-resource map share the
 * lock on the playlists map, and the thread map has its own lock.
 */
package com.galsavio.android.uvp.player.core;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.util.CustomThread;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.UVPError;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the playlists and the background threads of the players and reports their errors and
 * warnings as error events.
 *
 * @exclude
 */
public final class PlaybackManager {

    private static PlaybackManager thisInstance;

    /**
     * Maps a player id to its queue of pending resources; it is guarded by locking on this map,
     * and so is currentResources.
     */
    private final Map<String, LinkedList<ResourceConfiguration>> playlists = new HashMap<>();
    /**
     * Maps a player id to the resource that nextFromPlaylist returned last; clearPlaylist does not
     * touch it, so the current resource outlives the queue.
     */
    private final Map<String, ResourceConfiguration> currentResources = new HashMap<>();
    /**
     * Maps a player id to the threads started by newCustomThread that have not finished yet; it is
     * guarded by locking on this map.
     */
    private final Map<String, List<CustomThread>> customThreads = new HashMap<>();

    public static PlaybackManager getInstance() {
        // The lock is on the class, so two callers racing on first use get the same instance.
        synchronized (PlaybackManager.class) {
            if (thisInstance == null) {
                thisInstance = new PlaybackManager();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Playlist
     *************************************************************************/

    public void addToPlaylist(final String playerId, final ResourceConfiguration configuration) {
        synchronized (playlists) {
            LinkedList<ResourceConfiguration> playlist = playlists.get(playerId);
            // The queue is created lazily, on the first add for a player id.
            if (playlist == null) {
                playlist = new LinkedList<>();
                playlists.put(playerId, playlist);
            }
            playlist.add(configuration);
        }
    }

    /*************************************************************************
     * Take the next resource of the playlist.
     * @return the resource, null when the playlist is empty.
     *************************************************************************/
    public ResourceConfiguration nextFromPlaylist(final String playerId) {
        synchronized (playlists) {
            final LinkedList<ResourceConfiguration> playlist = playlists.get(playerId);
            // poll takes from the head, so resources come out in the order they were added; an
            // empty or absent queue gives null.
            final ResourceConfiguration configuration = playlist == null ? null : playlist.poll();
            // Only a real resource replaces the current one, so an empty poll leaves the last
            // resource as current.
            if (configuration != null) {
                currentResources.put(playerId, configuration);
            }
            return configuration;
        }
    }

    /*************************************************************************
     * The resource taken last from the playlist.
     *************************************************************************/
    public ResourceConfiguration getCurrentResource(final String playerId) {
        synchronized (playlists) {
            return currentResources.get(playerId);
        }
    }

    public void clearPlaylist(final String playerId) {
        synchronized (playlists) {
            // A null id clears the queues of every player.
            if (playerId == null) {
                playlists.clear();
            } else {
                playlists.remove(playerId);
            }
        }
    }

    public int getPlaylistCount(final String playerId) {
        synchronized (playlists) {
            final LinkedList<ResourceConfiguration> playlist = playlists.get(playerId);
            return playlist == null ? 0 : playlist.size();
        }
    }

    /*************************************************************************
     * Threads
     *************************************************************************/

    /*************************************************************************
     * Start a background thread of the player; it is counted until it ends or the player is
     * cleaned up.
     *************************************************************************/
    public CustomThread newCustomThread(final String playerId, final Runnable runnable, final String name) {
        // The wrapping runnable is built before the thread exists, so the thread reference reaches
        // it through this one-slot array, which is filled in before start.
        final CustomThread[] holder = new CustomThread[1];
        final CustomThread thread = new CustomThread(playerId, () -> {
            try {
                runnable.run();
            } finally {
                // The removal sits in finally, so a runnable that throws is also dropped from the
                // count.
                removeCustomThread(playerId, holder[0]);
            }
        }, Util.concatenate("AVIA.", name, "_", playerId));
        // This must be set before start, or the finally block above could try to remove null.
        holder[0] = thread;
        synchronized (customThreads) {
            List<CustomThread> threads = customThreads.get(playerId);
            if (threads == null) {
                threads = new ArrayList<>();
                customThreads.put(playerId, threads);
            }
            // The thread is registered before it starts, so even a runnable that finishes at once
            // finds itself in the list when it removes itself.
            threads.add(thread);
        }
        thread.start();
        return thread;
    }

    private void removeCustomThread(final String playerId, final CustomThread thread) {
        synchronized (customThreads) {
            final List<CustomThread> threads = customThreads.get(playerId);
            if (threads != null) {
                // Removal is by object; once cleanup has taken the list out of the map, a
                // finishing thread finds nothing here and removes nothing.
                threads.remove(thread);
            }
        }
    }

    public int getCustomThreadCount(final String playerId) {
        synchronized (customThreads) {
            final List<CustomThread> threads = customThreads.get(playerId);
            return threads == null ? 0 : threads.size();
        }
    }

    public ResourceProviderInterface getCurrentResourceProvider(final String playerId) {
        return ResourceProviderRouter.getInstance().getCurrentResourceProvider(playerId);
    }

    /*************************************************************************
     * Stop what runs for the player's previous resource: its threads and its resource provider.
     *************************************************************************/
    public void cleanup(final String playerId) {
        final List<CustomThread> threads;
        synchronized (customThreads) {
            // The list is taken out under the lock and interrupted outside it; threads that finish
            // meanwhile find no list and skip their removal.
            threads = customThreads.remove(playerId);
        }
        if (threads != null) {
            for (CustomThread thread : threads) {
                // interrupt only sets the thread's interrupt flag; a runnable that never checks it
                // or blocks keeps running.
                thread.interrupt();
            }
        }
        final ResourceProviderInterface provider = getCurrentResourceProvider(playerId);
        if (provider != null) {
            provider.stop();
            ResourceProviderRouter.getInstance().removeResourceProvider(playerId);
        }
    }

    /*************************************************************************
     * Errors
     *************************************************************************/

    /*************************************************************************
     * Report a critical error: counted per player and sent as an error event.
     *************************************************************************/
    public void setException(final String playerId, final String message, final String details,
                             final Exception exception, final int code) {
        AviaLog.e(Util.concatenate("Exception (", code, "): ", message, " ", details));
        final UVPError error = new UVPError(UVPError.ERROR_CLASS_CRITICAL, message, details, exception, code);
        final Object count = ObjectStore.getInstance().get(Util.concatenate("AVIA.criticalErrorCount_", playerId));
        // A stored count that is missing or not a Long counts as 0; for example, two earlier
        // errors give a new count of 3.
        final long criticalErrorCount = (count instanceof Long ? (Long) count : 0L) + 1;
        ObjectStore.getInstance().put(Util.concatenate("AVIA.criticalErrorCount_", playerId), criticalErrorCount);
        // This flag is set on every critical error, and nothing in this class clears it.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.hadCriticalError_", playerId), true);
        error.setCriticalErrorCount(criticalErrorCount);
        sendError(playerId, error);
    }

    /*************************************************************************
     * Report a non-critical error as an error event.
     *************************************************************************/
    public void setWarning(final String playerId, final String message, final String details,
                           final Exception exception, final int code) {
        AviaLog.w(Util.concatenate("Warning (", code, "): ", message, " ", details));
        final Object count = ObjectStore.getInstance().get(Util.concatenate("AVIA.warnCount_", playerId));
        // Counted the same way as critical errors, but under a separate key; the warning count is
        // not put on the error.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.warnCount_", playerId), (count instanceof Long ? (Long) count : 0L) + 1);
        sendError(playerId, new UVPError(UVPError.ERROR_CLASS_NON_CRITICAL, message, details, exception, code));
    }

    private void sendError(final String playerId, final UVPError error) {
        // Warnings and critical errors both go out as the same error event type, and the error
        // class inside the UVPError tells them apart.
        final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_ERROR);
        event.setError(Util.getInternalMethodKeyTag(), error);
        Util.sendEventNotification(event);
    }
}
