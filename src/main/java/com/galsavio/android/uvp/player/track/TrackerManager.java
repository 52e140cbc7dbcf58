package com.galsavio.android.uvp.player.track;

import android.content.Context;

import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPEvent;

/**
 * Creates and feeds the trackers of a player from the tracking configuration. Placeholder of the
 * player-core branch so that the router compiles: the tracking branch holds the real class.
 *
 * @exclude
 */
public final class TrackerManager {

    private static TrackerManager thisInstance;

    public static TrackerManager getInstance() {
        synchronized (TrackerManager.class) {
            if (thisInstance == null) {
                thisInstance = new TrackerManager();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Initialize the trackers of the player, minus the disabled ones, then send EVENT_INIT.
     *************************************************************************/
    public void initializeTrackers(final String playerId, final Context context, final Object disabledTrackers) {
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_INIT));
    }
}
