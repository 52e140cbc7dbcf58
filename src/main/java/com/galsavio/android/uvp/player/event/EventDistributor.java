package com.galsavio.android.uvp.player.event;

import android.os.Handler;
import android.os.Looper;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.StatisticData;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers UVP events to their subscribers on the main thread. A handler subscribes either to the
 * events of all players (player id null) or to those of one player, for all event types (no types
 * given) or for the given ones; subscribing a handler again replaces its earlier subscription, so
 * each handler receives an event once.
 *
 * @exclude
 */
public final class EventDistributor {

    private static EventDistributor thisInstance;

    private final Map<EventHandlerInterface, Subscription> subscriptions = new LinkedHashMap<>();
    private final Map<String, Long> eventCounts = new HashMap<>();
    private Handler mainHandler;

    /**
     * Made on first use under the class lock.
     */
    public static EventDistributor getInstance() {
        synchronized (EventDistributor.class) {
            if (thisInstance == null) {
                thisInstance = new EventDistributor();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Subscribe a handler.
     * @param playerId the player whose events are delivered, null for all players.
     * @param handler  the receiver.
     * @param types    the event types delivered, empty for all.
     *************************************************************************/
    public void subscribe(final String playerId, final EventHandlerInterface handler, final List<Integer> types) {
        synchronized (subscriptions) {
            // put replaces any earlier subscription of the handler, and the LinkedHashMap keeps
            // its first place in the order. The types are copied, so later changes to the caller's
            // list have no effect. Types must not be null.
            subscriptions.put(handler, new Subscription(playerId, new HashSet<>(types)));
        }
    }

    public void unSubscribe(final EventHandlerInterface handler) {
        synchronized (subscriptions) {
            subscriptions.remove(handler);
        }
    }

    /*************************************************************************
     * Remove the subscription of a handler whose player is being cleaned up.
     *************************************************************************/
    public void cleanupSubscription(final EventHandlerInterface handler) {
        unSubscribe(handler);
    }

    /**
     * The next event of this player counts from 1 again.
     */
    public void resetCounters(final String playerId) {
        synchronized (eventCounts) {
            eventCounts.remove(playerId);
        }
    }

    /*************************************************************************
     * Deliver the event to its subscribers, on the main thread.
     *************************************************************************/
    public void distribute(final UVPEvent event) {
        // On the main thread the event is delivered at once, before distribute returns. From any
        // other thread it is posted and delivered later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            synchronized (this) {
                // The main thread handler is made once and shared by all later posts.
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(() -> deliver(event));
        }
    }

    private void deliver(final UVPEvent event) {
        synchronized (eventCounts) {
            // Counts are kept per player id; a null id is counted under the null key.
            final Long count = eventCounts.get(event.getPlayerId());
            final long newCount = count == null ? 1 : count + 1;
            eventCounts.put(event.getPlayerId(), newCount);
            // The statistic holds the count of the player that sent this event, not a total over
            // all players.
            Util.getStatisticData().setMetadata(StatisticData.EVENT_COUNT, newCount);
        }

        // Matching handlers are collected under the lock and called outside it. A handler can
        // therefore subscribe or unsubscribe from onEvent. A handler removed while an event is
        // being delivered still gets that event.
        final List<EventHandlerInterface> handlers = new ArrayList<>();
        synchronized (subscriptions) {
            for (Map.Entry<EventHandlerInterface, Subscription> entry : subscriptions.entrySet()) {
                if (entry.getValue().accepts(event)) {
                    handlers.add(entry.getKey());
                }
            }
        }
        for (EventHandlerInterface handler : handlers) {
            // A failing handler is logged, and the remaining handlers still get the event.
            try {
                handler.onEvent(event);
            } catch (Exception e) {
                AviaLog.e("Exception (event handler): " + e.getMessage(), e);
            }
        }
    }

    private static final class Subscription {

        private final String playerId;
        private final Set<Integer> types;

        Subscription(final String playerId, final Set<Integer> types) {
            this.playerId = playerId;
            this.types = types;
        }

        boolean accepts(final UVPEvent event) {
            // A null player id matches every player, and an empty type set matches every type.
            return (playerId == null || playerId.equals(event.getPlayerId()))
                    && (types.isEmpty() || types.contains(event.getType()));
        }
    }
}
