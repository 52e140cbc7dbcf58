package com.galsavio.android.uvp.player.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.common.tracking.Tracker;
import com.galsavio.android.uvp.player.config.ConfigManager;
import com.galsavio.android.uvp.player.config.dao.Module;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.track.dao.TrackerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the trackers of a player from the enabled modules of the loaded tracking configuration
 * (module "Mux" is the tracker class MuxTracking, see Tracker.Module) and feeds them the events
 * they subscribe to, with the app's tracking metadata. Each (re)initialization sends EVENT_INIT
 * (7), on which the trackers set up their session. Trackers are fed in event order from the main
 * looper, after the code that sent the event has run, so the metadata that the app updates right
 * after playResources is the one they read.
 *
 * @exclude
 */
public final class TrackerManager implements EventHandlerInterface {

    /**
     * Must match the id UVPAPI uses for the configuration of all players. Trackers are rebuilt
     * whenever the init flag under this id is missing.
     */
    private static final String ALL_PLAYERS_ID = "AVIA.playerConfig";

    private static TrackerManager thisInstance;

    /**
     * Tracking metadata of each player, as given by the app
     */
    private final Map<String, Map<String, Object>> metadataMap = new HashMap<>();

    /**
     * Every tracker delivery is posted here, so trackers run on the main thread in the order the
     * events were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        synchronized (TrackerManager.class) {
            if (thisInstance == null) {
                thisInstance = new TrackerManager();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Store the app's tracking metadata of a player.
     * @param playerId the player id.
     * @param metadata the metadata ("context.*", "data.*" keys).
     *************************************************************************/
    public void setMetadata(final String playerId, final Map<String, Object> metadata) {
        synchronized (metadataMap) {
            // A copy is stored, so later changes to the caller's map do not reach the trackers.
            // Null stores an empty map.
            metadataMap.put(playerId, metadata == null ? new HashMap<String, Object>() : new HashMap<>(metadata));
        }
    }

    /*************************************************************************
     * Create the trackers of the player if the configuration (re)loaded since, then send
     * EVENT_INIT.
     * @param playerId         the player id.
     * @param context          the context.
     * @param disabledTrackers module names not to track (a comma separated string or a collection).
     *************************************************************************/
    public void initializeTrackers(final String playerId, final Context context, final Object disabledTrackers) {

        // Nothing to do without the tracking library
        try {
            // Without the tracking library, nothing else happens: no trackers are created, no
            // subscription is made and no EVENT_INIT is sent.
            Class.forName(Constants.TRACKING_LIB_CHECK_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            AviaLog.d("Tracking library not present");
            return;
        }

        final String initKey = Util.concatenate("AVIA.trackerInit_", playerId);
        final String allInitKey = Util.concatenate("AVIA.trackerInit_", ALL_PLAYERS_ID);
        // The trackers are rebuilt when either init flag is missing or the player has no tracker
        // map. Otherwise the existing trackers are kept and only EVENT_INIT is sent again.
        if (!ObjectStore.getInstance().has(initKey) || !ObjectStore.getInstance().has(allInitKey)
                || getTrackers(playerId) == null) {
            // The old trackers are stopped and unloaded before their replacements are created and
            // started.
            unloadTrackers(playerId);
            final Map<String, TrackerInterface> trackers = createTrackers(playerId, context, getNames(disabledTrackers));
            ObjectStore.getInstance().put(Util.concatenate("AVIA.trackingClassMap_", playerId), trackers);
            ObjectStore.getInstance().put(initKey, true);
            ObjectStore.getInstance().put(allInitKey, true);
        }

        // Receive the events of all players, for all types
        EventDistributor.getInstance().subscribe(null, this, new ArrayList<Integer>());
        // Sent after the new map is stored, so onEvent finds the new trackers for this event.
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_INIT));
    }

    private Map<String, TrackerInterface> createTrackers(final String playerId, final Context context, final List<String> disabled) {
        // Insertion order follows the module map, and trackers are fed in that order for each
        // event.
        final Map<String, TrackerInterface> trackers = new LinkedHashMap<>();
        final Map<String, Module> modules = ConfigManager.getInstance().getModules(playerId);
        // With no modules, an empty map is stored and the init flags are still set, so there is no
        // rebuild until a flag is removed.
        if (modules == null) {
            return trackers;
        }
        for (Module module : modules.values()) {
            final String name = module.getName();
            // Disabled names were lowercased and trimmed by getNames. The module name is
            // lowercased to match, so a disabled entry " Mux " skips module "Mux".
            if (!module.isEnabledFlag() || disabled.contains(name.toLowerCase())) {
                continue;
            }
            for (Tracker.Module trackerModule : Tracker.Module.values()) {
                // Module "Mux" matches the tracker named "MuxTracking". A module with no matching
                // Tracker.Module creates nothing.
                if (!trackerModule.getTrackerName().equals(Util.concatenate(name, "Tracking"))) {
                    continue;
                }
                try {
                    // The tracker is created by reflection from its class name. A failure to load,
                    // initialize or start it skips only that tracker.
                    final TrackerInterface tracker = (TrackerInterface) Class.forName(Tracker.Module.getClassName(trackerModule)).newInstance();
                    tracker.initialize(playerId, context);
                    tracker.start();
                    // A tracker is added only after initialize and start both succeed.
                    trackers.put(name, tracker);
                    AviaLog.d(Util.concatenate("Tracker created: ", name, " for Player: ", playerId));
                } catch (Exception e) {
                    AviaLog.e(Util.concatenate("Tracker not available: ", name), e);
                }
            }
        }
        return trackers;
    }

    private static List<String> getNames(final Object disabledTrackers) {
        final List<String> names = new ArrayList<>();
        final Collection<?> values;
        // Accepts a collection, an array, or any other object read as comma-separated text.
        // Example: " Mux , ABC" gives ["mux", "abc"]. Null gives an empty list.
        if (disabledTrackers instanceof Collection) {
            values = (Collection<?>) disabledTrackers;
        } else if (disabledTrackers instanceof Object[]) {
            values = Arrays.asList((Object[]) disabledTrackers);
        } else if (disabledTrackers != null) {
            values = Arrays.asList(disabledTrackers.toString().split(","));
        } else {
            values = new ArrayList<>();
        }
        for (Object value : values) {
            // String.valueOf turns a null element into the name "null".
            names.add(String.valueOf(value).trim().toLowerCase());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, TrackerInterface> getTrackers(final String playerId) {
        return (Map<String, TrackerInterface>) ObjectStore.getInstance().get(Util.concatenate("AVIA.trackingClassMap_", playerId));
    }

    /*************************************************************************
     * Stop and unload the trackers of a player, or of all players (null).
     *************************************************************************/
    public void unloadTrackers(final String playerId) {
        final List<String> ids = new ArrayList<>();
        // With null, the ids come from the stored tracker maps, so players that never initialized
        // trackers are not touched.
        if (playerId == null) {
            for (String key : ObjectStore.getInstance().getKeys()) {
                if (key.startsWith("AVIA.trackingClassMap_")) {
                    ids.add(key.substring("AVIA.trackingClassMap_".length()));
                }
            }
        } else {
            ids.add(playerId);
        }
        for (String id : ids) {
            final Map<String, TrackerInterface> trackers = getTrackers(id);
            // The keys are removed before the trackers stop, so onEvent no longer finds them and
            // the next initializeTrackers rebuilds them.
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.trackingClassMap_", id));
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.trackerInit_", id));
            if (trackers != null) {
                for (TrackerInterface tracker : trackers.values()) {
                    // A failing tracker is logged and does not stop the remaining trackers from
                    // being stopped and unloaded.
                    try {
                        tracker.stop();
                        tracker.unload();
                    } catch (Exception e) {
                        AviaLog.e(e);
                    }
                }
            }
        }
    }

    /*************************************************************************
     * Feed the event to the player's trackers that subscribe to its type.
     *************************************************************************/
    @Override
    public void onEvent(final UVPEvent event) {
        // Events of players without a tracker map are dropped.
        final Map<String, TrackerInterface> trackers = getTrackers(event.getPlayerId());
        if (trackers == null) {
            return;
        }
        for (final TrackerInterface tracker : trackers.values()) {
            if (tracker.getEventSubscriptions().contains(event.getType())) {
                // Delivery is posted, not run inline. The tracker is captured, so a post queued
                // before unloadTrackers still reaches it.
                handler.post(() -> send(tracker, event));
            }
        }
    }

    private void send(final TrackerInterface tracker, final UVPEvent event) {
        final Map<String, Object> metadata;
        synchronized (metadataMap) {
            final Map<String, Object> playerMetadata = metadataMap.get(event.getPlayerId());
            // The copy is taken under the lock at delivery time. The tracker sees the metadata
            // current when the post runs and cannot change the stored map.
            metadata = playerMetadata == null ? new HashMap<String, Object>() : new HashMap<>(playerMetadata);
        }
        try {
            if (!tracker.send(event, metadata)) {
                // A false return is only logged. Exceptions are caught, so a tracker failure does
                // not escape into the main looper.
                AviaLog.w(Util.concatenate("Tracker failed on event: ", event));
            }
        } catch (Exception e) {
            AviaLog.e(e);
        }
    }
}
