package com.galsavio.android.uvp.player.core;

import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;

/**
 * Tells whether a player id is played by a custom player (the application's own UI) rather than
 * by the built-in video player.
 *
 * @exclude
 */
public final class CustomPlayerAPI {

    private static CustomPlayerAPI thisInstance;

    public static CustomPlayerAPI getInstance() {
        synchronized (CustomPlayerAPI.class) {
            if (thisInstance == null) {
                thisInstance = new CustomPlayerAPI();
            }
        }
        return thisInstance;
    }

    public boolean useCustomPlayer(final String playerId) {
        // Any value stored under the key, even false, selects the custom player; only an absent
        // key means the built-in player.
        return ObjectStore.getInstance().get(Util.concatenate("AVIA.customPlayer_", playerId)) != null;
    }
}
