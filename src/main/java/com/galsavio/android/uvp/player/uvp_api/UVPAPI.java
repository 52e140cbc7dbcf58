/*
 * Singleton facade that maps application calls onto per-player state. That state lives in the
 * shared ObjectStore under keys built as a prefix followed by the player id, in the VideoPlayer
 * that Util keeps for each id, in the PlaybackManager playlist, and in the ResourceProviderRouter
 * and TrackerManager. The usual order is: createInlinePlayer records the surface and context,
 * addResourcesToPlaylist queues configurations, and playResources routes the next one to a
 * provider that starts the player. Several settings, such as mute, scaling, caption language and
 * the ad container, are stored per id even when no player exists, and some of them also apply at
 * once to a current player. destroy and unload tear this state down again, starting with the done
 * and destroy events.
 */
package com.galsavio.android.uvp.player.uvp_api;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galsavio.android.uvp.common.logging.AviaDebugLogger;
import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.config.dao.Value;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.UVPInline;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.PlaybackPosition;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfigurationInterface;
import com.galsavio.android.uvp.player.dao.TrackFormat;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.exception.dao.ExceptionProperties;
import com.galsavio.android.uvp.player.extensions.TrackingConfig;
import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;
import com.galsavio.android.uvp.player.track.TrackerManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The UVP player API: the single entry point of applications. Players are named by a player id;
 * each plays the resource configurations of its playlist on the view it was created on and
 * reports what happens as UVP events to the subscribed handlers.
 */
public final class UVPAPI {

    /**
     * Returned as is by getVersion.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Key of the configuration that applies to all players
     */
    private static final String ALL_PLAYERS_ID = "AVIA.playerConfig";

    /**
     * Created lazily by getInstance under the class lock, and never reset.
     */
    private static UVPAPI thisInstance;

    /**
     * Written under the instance lock in setDebugMode. After any call there, debugLogger is
     * non-null exactly while this flag is true.
     */
    private boolean debugMode;
    private AviaDebugLogger debugLogger;

    private UVPAPI() {
    }

    /*************************************************************************
     * Get the single instance of the API.
     *************************************************************************/
    public static UVPAPI getInstance() {
        // Locking on the class makes concurrent first calls create a single instance.
        synchronized (UVPAPI.class) {
            if (thisInstance == null) {
                thisInstance = new UVPAPI();
            }
        }
        return thisInstance;
    }

    /*************************************************************************
     * Get the version of the SDK.
     *************************************************************************/
    public static String getVersion() {
        return VERSION;
    }

    /*************************************************************************
     * Debug mode: SDK logging goes to logcat while it is on.
     *************************************************************************/
    public void setDebugMode(final boolean debugMode) {
        // The lock keeps the flag and the logger registration together. A second true call adds no
        // second logger, and a false call without a logger does nothing.
        synchronized (this) {
            this.debugMode = debugMode;
            if (debugMode && debugLogger == null) {
                debugLogger = new AviaDebugLogger();
                AviaLog.add(debugLogger);
            } else if (!debugMode && debugLogger != null) {
                AviaLog.remove(debugLogger);
                debugLogger = null;
            }
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /*************************************************************************
     * Events
     *************************************************************************/

    /*************************************************************************
     * Subscribe a handler to all events of all players.
     *************************************************************************/
    public void subscribeToEvents(final EventHandlerInterface handler) throws UVPAPIException {
        // A null player id with an empty type list is the same form TrackerManager uses to receive
        // every event type of every player.
        if (handler == null) {
            throw new UVPAPIException("Event handler is null");
        }
        EventDistributor.getInstance().subscribe(null, handler, Collections.<Integer>emptyList());
    }

    /*************************************************************************
     * Subscribe a handler to the given event types of one player.
     *************************************************************************/
    public void subscribeToEvents(final String playerId, final EventHandlerInterface handler, final int... types) {
        // The varargs are boxed into a list. Calling with no types produces an empty list, the
        // same form the all-events subscription passes.
        final List<Integer> typeList = new ArrayList<>();
        for (int type : types) {
            typeList.add(type);
        }
        EventDistributor.getInstance().subscribe(playerId, handler, typeList);
    }

    /**
     * Removes the handler from EventDistributor, whatever it was subscribed with.
     */
    public void unSubscribeFromEvents(final EventHandlerInterface handler) {
        EventDistributor.getInstance().unSubscribe(handler);
    }

    /*************************************************************************
     * Notify the end of the player's session (EVENT_DONE), once per resource.
     *************************************************************************/
    public void notifyDone(final String playerId) throws UVPAPIException {
        // A null id is rejected before the store is touched, because the id is part of every key
        // built below.
        if (playerId == null) {
            throw new UVPAPIException("Player Id is null");
        }
        // EVENT_DONE is sent only when no done flag is stored for the id and the player has video
        // data. Later calls send nothing until the flag leaves the store.
        if (ObjectStore.getInstance().get(Util.concatenate("AVIA.doneSent_", playerId)) == null
                && Util.getVideoData(playerId) != null) {
            // The flag is stored before the event is sent, so a handler that calls notifyDone
            // again while handling EVENT_DONE does not send a second one.
            ObjectStore.getInstance().put(Util.concatenate("AVIA.doneSent_", playerId), true);
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_DONE));
        }
    }

    /*************************************************************************
     * Report an error raised outside the SDK's player, e.g. by a custom resource provider.
     *************************************************************************/
    public void notifyError(final String playerId, final ExceptionProperties properties, final Exception exception) {
        // Critical properties go to setException. Null or non-critical properties go to
        // setWarning. exception.getMessage() is read in both branches, so exception must not be
        // null.
        if (properties != null && properties.isCritical()) {
            PlaybackManager.getInstance().setException(playerId, "Application Error", exception.getMessage(), exception, Constants.NO_ERROR_CODE);
        } else {
            PlaybackManager.getInstance().setWarning(playerId, "Application Error", exception.getMessage(), exception, Constants.NO_ERROR_CODE);
        }
    }

    /*************************************************************************
     * Player lifecycle
     *************************************************************************/

    /*************************************************************************
     * Create the inline player of the id on the given surface view.
     *************************************************************************/
    public void createInlinePlayer(final String playerId, final View surface) throws UVPAPIException {
        // Both arguments are required, because the surface supplies the view and the context
        // stored below.
        if (playerId == null || surface == null) {
            throw new UVPAPIException("Player Id and surface are required");
        }
        // Each call creates a new UVPInline and replaces any surface record already stored for the
        // id.
        final UVPInline uvpInline = new UVPInline();
        // This surface record is what getPlayerIds, destroy, getVideoView and
        // setBackgroundWithSurfaceRelease look up for the id.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.playerSurface_", playerId), new VideoPlayer.PlayerSurface(surface, uvpInline));
        ObjectStore.getInstance().put(Util.concatenate("AVIA.context_", playerId), surface.getContext());
        // The surface record and context are already in the store when createInstance runs.
        uvpInline.createInstance(playerId, surface);
    }

    /*************************************************************************
     * Destroy the player of the id: its playback stops, its playlist and state are dropped, and the
     * trackers end the session of what it played (done, if not sent yet).
     *************************************************************************/
    public void destroy(final String playerId) throws UVPAPIException {
        // A null id is rejected, because the teardown below works on keys built from the id.
        if (playerId == null) {
            throw new UVPAPIException("Player Id is null");
        }
        // Runs first, while the video data that notifyDone requires is still available. Store
        // cleanup later in this method comes after it.
        notifyDone(playerId);
        // EVENT_DESTROY is sent only for ids that have a surface record, that is, players created
        // through createInlinePlayer.
        if (ObjectStore.getInstance().get(Util.concatenate("AVIA.playerSurface_", playerId)) != null) {
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_DESTROY));
        }
        // The playlist is cleared before the manager's per-player cleanup and before the player is
        // released.
        PlaybackManager.getInstance().clearPlaylist(playerId);
        PlaybackManager.getInstance().cleanup(playerId);
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            // The released player stays registered until setPlayer(playerId, null) at the end of
            // the method.
            player.release();
        }
        // Removes the player's store entries, including the surface record, which takes the id out
        // of getPlayerIds.
        ObjectStore.getInstance().cleanup(playerId);
        Util.setPlayer(playerId, null);
    }

    /*************************************************************************
     * Unload the SDK's players: the given one, or all (null).
     *************************************************************************/
    public void unload(final String playerId) {
        // A null id means every player. The ids are collected before the loop, so the store
        // cleanup done by each destroy does not change what is iterated. A failed destroy is
        // logged, and the remaining ids are still destroyed.
        if (playerId == null) {
            for (String id : new ArrayList<>(getPlayerIds())) {
                try {
                    destroy(id);
                } catch (UVPAPIException e) {
                    AviaLog.e("Exception (unload): " + e.getMessage(), e);
                }
            }
            // After the per-player teardown, the playlist and store are also cleared with a null
            // id, the same null the method uses for all players.
            PlaybackManager.getInstance().clearPlaylist(null);
            ObjectStore.getInstance().cleanup(null);
        } else {
            try {
                destroy(playerId);
            } catch (UVPAPIException e) {
                AviaLog.e("Exception (unload): " + e.getMessage(), e);
            }
        }
        // Runs in both branches. With a null id, TrackerManager unloads every player that has a
        // stored tracker map, including players that never had a surface.
        TrackerManager.getInstance().unloadTrackers(playerId);
    }

    /**
     * Derives ids from surface keys. For example, the key "AVIA.playerSurface_main" yields "main".
     * Players without a surface record are not listed.
     */
    private List<String> getPlayerIds() {
        final List<String> ids = new ArrayList<>();
        for (String key : ObjectStore.getInstance().getKeys()) {
            if (key.startsWith("AVIA.playerSurface_")) {
                ids.add(key.substring("AVIA.playerSurface_".length()));
            }
        }
        return ids;
    }

    /*************************************************************************
     * Create and prepare the video player of the id for the given video data.
     *************************************************************************/
    public void initialize(final String playerId, final VideoPlayer.VideoData videoData) {
        // Any existing player for the id is released before it is replaced, so only one
        // VideoPlayer exists per id.
        final VideoPlayer oldPlayer = Util.getPlayer(playerId);
        if (oldPlayer != null) {
            oldPlayer.release();
        }
        Util.setPlayer(playerId, VideoPlayer.create(playerId, Util.getContext(playerId), videoData));
        // The start event is sent after the new player is registered, so handlers that look up the
        // player find the new one.
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_BASE_PLAYER, UVPEvent.EVENT_SUB_START));
    }

    /**
     * Does nothing when no player exists for the id. The surface is not stored for later.
     */
    public void setVideoSurface(final String playerId, final View surface) {
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    public void setMaximumRedirects(final String playerId, final int maxRedirects) {
        // Only stored for the id. The value is not checked and no current player is touched.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.maxRedirects_", playerId), maxRedirects);
    }

    /*************************************************************************
     * Scaling of the video in its surface: cropped to fill it, or fitted.
     *************************************************************************/
    public void setVideoScalingModeCropping(final String playerId, final boolean cropping) {
        // true selects ExoPlayer's scale-to-fit-with-cropping mode and false selects plain
        // scale-to-fit. The mode is stored for the id and applied at once when a player exists.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.scalingMode_", playerId), cropping ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            player.applyScalingMode();
        }
    }

    public void setAdContainer(final String playerId, final ViewGroup adContainer) {
        // IMAProvider reads this key when the resource configuration gives no ad UI container.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.adContainer_", playerId), adContainer);
    }

    /*************************************************************************
     * Captions render into the SubtitleView of the given id, looked up from the player's surface.
     *************************************************************************/
    public void setClosedCaptionView(final String playerId, final int viewResId, final boolean useCaptionsInternally,
                                     final boolean useCaptionsStyleInternally) {
        // The three values are only stored. No current player is updated by this call.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.captionView_", playerId), viewResId);
        ObjectStore.getInstance().put(Util.concatenate("AVIA.useCaptionsInternally_", playerId), useCaptionsInternally);
        ObjectStore.getInstance().put(Util.concatenate("AVIA.useCaptionsStyleInternally_", playerId), useCaptionsStyleInternally);
    }

    /*************************************************************************
     * Playlist
     *************************************************************************/

    public void clearResourcesFromPlaylist(final String playerId) {
        // Removes only the playlist. The current player and its playback are left as they are.
        PlaybackManager.getInstance().clearPlaylist(playerId);
    }

    public void clearCustomAdParameters(final String playerId) {
        // Drops the custom ad parameters stored for the id.
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.customAdParams_", playerId));
    }

    /**
     * Each configuration is cast to BaseResourceConfiguration and wrapped in a new
     * ResourceConfiguration, so an implementation of another type fails with ClassCastException.
     * Configurations are queued in argument order.
     */
    public void addResourcesToPlaylist(final String playerId, final ResourceConfigurationInterface... configurations) {
        for (ResourceConfigurationInterface configuration : configurations) {
            PlaybackManager.getInstance().addToPlaylist(playerId, new ResourceConfiguration((BaseResourceConfiguration) configuration));
        }
    }

    /*************************************************************************
     * Play the next resource of the playlist.
     *************************************************************************/
    public void playResources(final String playerId) {
        // Takes the next queued configuration. An empty playlist yields null and nothing is
        // routed.
        final ResourceConfiguration configuration = PlaybackManager.getInstance().nextFromPlaylist(playerId);
        if (configuration != null) {
            // The router chooses the resource provider, and the provider's loadContent starts
            // playback.
            ResourceProviderRouter.getInstance().route(playerId, configuration);
        }
    }

    public int getPlaylistCount(final String playerId) {
        return PlaybackManager.getInstance().getPlaylistCount(playerId);
    }

    /**
     * Reads the configuration the PlaybackManager has as current, not the next one in the queue.
     */
    public ResourceConfiguration getPlaybackResource(final String playerId) {
        return PlaybackManager.getInstance().getCurrentResource(playerId);
    }

    /*************************************************************************
     * Background / foreground
     *************************************************************************/

    /*************************************************************************
     * Move the player to the background (its position is kept and it pauses) or back to the
     * foreground.
     * @param keepSurface   true when the player stays on the same surface.
     * @param releasePlayer true to release the player while in the background.
     *************************************************************************/
    public void setBackground(final String playerId, final boolean background, final boolean keepSurface,
                              final boolean releasePlayer) throws UVPAPIException {
        // A null id is rejected, because both the stored flag and the events carry the id.
        if (playerId == null) {
            throw new UVPAPIException("Player Id is null");
        }
        final VideoPlayer player = Util.getPlayer(playerId);
        // The flag is stored even when no player exists.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.background_", playerId), background);
        if (background) {
            if (player != null) {
                // The position is saved in the store and in Util before the pause, so it is the
                // position at the moment of backgrounding.
                final long position = player.getContentPosition();
                ObjectStore.getInstance().put(Util.concatenate("AVIA.backgroundPosition_", playerId), position);
                Util.setPlayerPosition(playerId, position);
                player.pause();
                // The player is kept paused only when keepSurface is true and releasePlayer is
                // false. For example, keepSurface=false with releasePlayer=false still releases
                // it.
                if (releasePlayer || !keepSurface) {
                    player.release();
                    Util.setPlayer(playerId, null);
                }
            }
            // The background event is sent even when there was no player to pause.
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_STATE_CHANGE, UVPEvent.EVENT_SUB_BACKGROUND));
        } else {
            // Going to the foreground only stores the flag and sends the event. No player is
            // recreated or resumed here.
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_STATE_CHANGE, UVPEvent.EVENT_SUB_FOREGROUND));
        }
    }

    /**
     * The same as the four-argument overload with autoPlay set to true.
     */
    public void setBackgroundWithSurfaceRelease(final String playerId, final boolean background, final SurfaceView surface)
            throws UVPAPIException {
        setBackgroundWithSurfaceRelease(playerId, background, true, surface);
    }

    /*************************************************************************
     * Move the player to the background releasing its surface, or bring it back on the given
     * surface, playing if autoPlay.
     *************************************************************************/
    public void setBackgroundWithSurfaceRelease(final String playerId, final boolean background, final boolean autoPlay,
                                                final SurfaceView surface) throws UVPAPIException {
        // Requires the record made by createInlinePlayer. Without it, UVPAPIException is thrown
        // before any state changes.
        final Object surfaceObject = ObjectStore.getInstance().get(Util.concatenate("AVIA.playerSurface_", playerId));
        if (surfaceObject == null) {
            throw new UVPAPIException("No player for " + playerId);
        }
        // The record is assumed to hold a UVPInline, as createInlinePlayer stores it.
        final UVPInline uvpInline = (UVPInline) ((VideoPlayer.PlayerSurface) surfaceObject).getUvpInlineInterface();
        if (background) {
            // Backgrounding pauses the inline instance and detaches the surface from the player,
            // but keeps the player itself.
            uvpInline.pauseInstance(playerId);
            final VideoPlayer player = Util.getPlayer(playerId);
            if (player != null) {
                player.clearVideoSurface();
            }
        } else {
            // A new surface record is stored that pairs the given surface with the existing inline
            // instance.
            ObjectStore.getInstance().put(Util.concatenate("AVIA.playerSurface_", playerId), new VideoPlayer.PlayerSurface(surface, uvpInline));
            final VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
            // The instance is resumed only when video data with a content URI exists. autoPlay is
            // written into that video data first, so it is in place when resumeInstance runs.
            if (videoData != null && videoData.getContentUri() != null) {
                videoData.setAutoPlay(Util.getInternalMethodKeyTag(), autoPlay);
                uvpInline.resumeInstance(playerId, surface);
            } else {
                // Without content to resume, this falls back to setBackground with
                // background=false, which stores the foreground flag and sends the foreground
                // event.
                setBackground(playerId, false, false, false);
            }
        }
    }

    /**
     * Delegates to Util and never throws here.
     */
    public boolean isBackgrounded(final String playerId) throws UVPAPIException {
        return Util.isBackgrounded(playerId);
    }

    /*************************************************************************
     * Playback control
     *************************************************************************/

    public void play(final String playerId, final boolean userAction) throws UVPAPIException {
        // Throws UVPAPIException when no player exists. The user event is sent only after the call
        // and only for user actions.
        getPlayer(playerId).play();
        if (userAction) {
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_USER, UVPEvent.EVENT_SUB_PLAY));
        }
    }

    public void pause(final String playerId, final boolean userAction) throws UVPAPIException {
        getPlayer(playerId).pause();
        if (userAction) {
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_USER, UVPEvent.EVENT_SUB_PAUSE));
        }
    }

    /**
     * Unlike play and pause, a missing player is ignored and nothing is thrown.
     */
    public void stop(final String playerId, final boolean userAction) {
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The position is passed in milliseconds without range checks.
     */
    public void seekTo(final String playerId, final long positionMs, final boolean userAction) throws UVPAPIException {
        getPlayer(playerId).seekTo(positionMs);
        if (userAction) {
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_USER, UVPEvent.EVENT_SUB_SEEK));
        }
    }

    public void seekTo(final String playerId, final int positionMs, final boolean userAction) throws UVPAPIException {
        // The int position is widened to long and forwarded, so both overloads behave the same.
        seekTo(playerId, (long) positionMs, userAction);
    }

    public void setMute(final String playerId, final boolean mute, final boolean userAction) {
        // The mute flag is stored first, then applyVolume is called on a current player. Without a
        // player, only the flag is kept.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.volumeMute_", playerId), mute);
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            player.applyVolume();
        }
        if (userAction) {
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_USER, UVPEvent.EVENT_SUB_MUTE));
        }
    }

    public boolean isMuted(final String playerId) {
        // A missing key counts as not muted.
        return Boolean.TRUE.equals(ObjectStore.getInstance().get(Util.concatenate("AVIA.volumeMute_", playerId)));
    }

    /**
     * Shared by play, pause, seekTo and getPosition, which need a player and throw instead of
     * returning defaults.
     */
    private VideoPlayer getPlayer(final String playerId) throws UVPAPIException {
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player == null) {
            throw new UVPAPIException("No player for " + playerId);
        }
        return player;
    }

    /*************************************************************************
     * State queries
     *************************************************************************/

    public boolean isPlaying(final String playerId) throws UVPAPIException {
        // Returns false without a player rather than throwing.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player != null && player.isPlaying();
    }

    public boolean isPlayerActive(final String playerId) {
        return Util.getPlayer(playerId) != null;
    }

    public boolean isLive(final String playerId) {
        final VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
        // Returns false when the player has no video data.
        return videoData != null && videoData.getLiveFlag();
    }

    public boolean isInAd(final String playerId) {
        // Returns false when no provider is current for the player. Otherwise it returns the
        // provider's own in-ad flag.
        final ResourceProviderInterface provider = ResourceProviderRouter.getInstance().getCurrentResourceProvider(playerId);
        return provider != null && provider.isInAd();
    }

    public boolean isCasting(final String playerId) {
        // A missing key counts as false. The same holds for the caption flag below.
        return Boolean.TRUE.equals(ObjectStore.getInstance().get(Util.concatenate("AVIA.casting_", playerId)));
    }

    public boolean hasCaptions(final String playerId) {
        return Boolean.TRUE.equals(ObjectStore.getInstance().get(Util.concatenate("AVIA.hasCaptions_", playerId)));
    }

    /*************************************************************************
     * Whether the Google IMA SDK is present, which the IMA and DAI providers need.
     *************************************************************************/
    public boolean hasAdSupport() {
        // Only probes whether the ad library class can be loaded. getAds relies on this check.
        try {
            Class.forName(Constants.GOOGLE_AD_LIB_CHECK_CLASS_NAME);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /*************************************************************************
     * Content position in ms, 0 without a player.
     *************************************************************************/
    public long getContentPosition(final String playerId) {
        // Returns 0 without a player, whereas getPosition throws in that case.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? 0 : player.getContentPosition();
    }

    public long getContentDuration(final String playerId) throws UVPAPIException {
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? 0 : player.getContentDuration();
    }

    public long getPosition(final String playerId) throws UVPAPIException {
        return getPlayer(playerId).getContentPosition();
    }

    /*************************************************************************
     * Duration in ms, 0 or less when unknown.
     *************************************************************************/
    public long getDuration(final String playerId) {
        // Returns the same value as getContentDuration: 0 without a player.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? 0 : player.getContentDuration();
    }

    public int getBufferPercentage(final String playerId) {
        final VideoPlayer player = Util.getPlayer(playerId);
        // Returns 0 without a player.
        return player == null ? 0 : player.getBufferPercentage();
    }

    public PlaybackPosition getPlaybackPosition(final String playerId) {
        final VideoPlayer player = Util.getPlayer(playerId);
        // Returns null without a player.
        return player == null ? null : player.getPlaybackPosition();
    }

    public VideoPlayer.VideoData getVideoData(final String playerId) {
        return Util.getVideoData(playerId);
    }

    public Object getInternalPlayer(final String playerId) {
        // The player object is returned untyped. removeChainedEventListeners checks it against
        // ExoPlayer's Player before using it.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? null : player.getInternalPlayer();
    }

    public View getVideoView(final String playerId) {
        // Returns null when createInlinePlayer has not stored a surface record for the id.
        final Object surfaceObject = ObjectStore.getInstance().get(Util.concatenate("AVIA.playerSurface_", playerId));
        return surfaceObject == null ? null : ((VideoPlayer.PlayerSurface) surfaceObject).getView();
    }

    public Context getContext(final String playerId) {
        return Util.getContext(playerId);
    }

    /*************************************************************************
     * Time at which the resource provider started to load the current resource (ms since epoch).
     *************************************************************************/
    public long getResourceProviderLoadTime(final String playerId) {
        final Object loadTime = ObjectStore.getInstance().get(Util.concatenate("AVIA.loadTime_", playerId));
        // Returns 0 when no time was stored. A stored value must be a Long, or the cast fails.
        return loadTime == null ? 0 : (Long) loadTime;
    }

    /*************************************************************************
     * Ads
     *************************************************************************/

    public VideoAd getCurrentAd(final String playerId) {
        // Returns null without a current provider. The four providers here inherit the base
        // getCurrentAd, which returns null.
        final ResourceProviderInterface provider = ResourceProviderRouter.getInstance().getCurrentResourceProvider(playerId);
        return provider == null ? null : provider.getCurrentAd();
    }

    public List<VideoAd> getAds(final String playerId) throws UVPAPIException {
        // Throws when the ad library is missing, even if video data exists. Without video data, an
        // empty list is returned.
        if (!hasAdSupport()) {
            throw new UVPAPIException("No ad support");
        }
        final VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
        return videoData == null ? new ArrayList<VideoAd>() : videoData.getAdList();
    }

    /*************************************************************************
     * Tracks
     *************************************************************************/

    /*************************************************************************
     * Index of the selected track of the type (TrackFormat.TYPE_*), -1 for none.
     *************************************************************************/
    public int getSelectedTrack(final String playerId, final int trackType) throws UVPAPIException {
        // Returns -1 without a player.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? -1 : player.getSelectedTrack(trackType);
    }

    public TrackFormat getAudioTrackFormat(final String playerId, final int index) throws UVPAPIException {
        return getTrackFormat(playerId, TrackFormat.TYPE_AUDIO, index);
    }

    public TrackFormat getClosedCaptionTrackFormat(final String playerId, final int index) throws UVPAPIException {
        return getTrackFormat(playerId, TrackFormat.TYPE_CC, index);
    }

    public TrackFormat getVideoTrackFormat(final String playerId, final int index) {
        return getTrackFormat(playerId, TrackFormat.TYPE_VIDEO, index);
    }

    /**
     * Out-of-range indexes give null rather than an exception. For example, with 3 formats, index
     * 3 or -1 returns null.
     */
    private TrackFormat getTrackFormat(final String playerId, final int trackType, final int index) {
        final List<TrackFormat> formats = getTrackFormats(playerId, trackType);
        return index >= 0 && index < formats.size() ? formats.get(index) : null;
    }

    private List<TrackFormat> getTrackFormats(final String playerId, final int trackType) {
        // Returns an empty list without a player, so the index check above also covers that case.
        final VideoPlayer player = Util.getPlayer(playerId);
        return player == null ? new ArrayList<TrackFormat>() : player.getTrackFormats(trackType);
    }

    public List<TrackFormat> getClosedCaptionLanguages(final String playerId) {
        return getTrackFormats(playerId, TrackFormat.TYPE_CC);
    }

    /*************************************************************************
     * Show the captions of the language, or none (null).
     *************************************************************************/
    public void setClosedCaptionSelected(final String playerId, final String language) {
        // The language is stored even without a player. null means no captions.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.ccLanguage_", playerId), language);
        final VideoPlayer player = Util.getPlayer(playerId);
        if (player != null) {
            player.selectCaptionLanguage(language);
        }
    }

    /*************************************************************************
     * Tracking configuration
     *************************************************************************/

    /*************************************************************************
     * Load the tracking configuration: from a url (a Tealium utag.js carrying it, or the file
     * itself) or given as content.
     * @param urlOrContent  url of the configuration, or the configuration.
     * @param context       the application context.
     * @param asynchronous  true to load it on a background thread.
     * @param playerId      the player the configuration is for, null for all players.
     *************************************************************************/
    public void loadTrackingConfiguration(final String urlOrContent, final Context context, final boolean asynchronous,
                                          final String playerId) {
        // A null player id is mapped to the shared key "AVIA.playerConfig", the same key
        // TrackerManager uses for its all-players flag.
        final String id = playerId == null ? ALL_PLAYERS_ID : playerId;
        if (asynchronous) {
            // The asynchronous load runs on a named background thread, and this method returns
            // before the load ends.
            new Thread(() -> TrackingConfig.getInstance().loadTrackingConfiguration(id, urlOrContent, context),
                    "AVIA.trackingConfig").start();
        } else {
            TrackingConfig.getInstance().loadTrackingConfiguration(id, urlOrContent, context);
        }
    }

    /*************************************************************************
     * Create the trackers of the player from the tracking configuration and give them the app's
     * tracking metadata ("context.*" and "data.*" keys).
     *************************************************************************/
    public void initializeTrackers(final String playerId, final Context context, final Map<String, Object> metadata) {
        // The metadata is stored before the trackers are initialized, so the EVENT_INIT that
        // initializeTrackers sends is delivered with it. Passing null as the disabled list
        // disables no tracker.
        TrackerManager.getInstance().setMetadata(playerId, metadata);
        TrackerManager.getInstance().initializeTrackers(playerId, context, null);
    }

    /*************************************************************************
     * Replace the tracking metadata that the player's trackers receive.
     *************************************************************************/
    public void updateTrackerParameters(final String playerId, final Map<String, Object> metadata) {
        // TrackerManager copies the map and reads it again when each queued send runs on the main
        // looper. Events already queued but not yet delivered therefore receive the new metadata.
        TrackerManager.getInstance().setMetadata(playerId, metadata);
    }

    /*************************************************************************
     * Evaluate a module's tracking configuration for the player with the tracker's maps ({context.x},
     * {config.x} and {data.x} in the configuration's expressions).
     *************************************************************************/
    public void processTrackingConfiguration(final String playerId, final String module, final Map<String, Object> contextMap,
                                             final Map<String, Object> configMap, final Map<String, Object> dataMap) {
        // Failures are logged as warnings and not thrown, so the caller cannot see whether
        // processing succeeded.
        try {
            TrackingConfig.getInstance().process(playerId, module, contextMap, configMap, dataMap);
        } catch (Exception e) {
            AviaLog.w(Util.concatenate("Tracking configuration not processed: ", module, " (", e.getMessage(), ")"));
        }
    }

    /*************************************************************************
     * A value of the player's processed tracking configuration of the module; the default value
     * (or "undefined") if it has none.
     *************************************************************************/
    public Value getTrackingConfigurationValue(final String playerId, final String module, final String key,
                                               final Object defaultValue) {
        try {
            // On any exception, the default is wrapped in a Value. A null default becomes the
            // Value "undefined".
            return TrackingConfig.getInstance().getValue(playerId, module, key, defaultValue, false);
        } catch (Exception e) {
            return defaultValue == null ? new Value("undefined") : new Value(defaultValue);
        }
    }

    public Value getTrackingConfigurationValue(final String playerId, final String module, final String key) {
        // With a null default, a failed lookup yields the Value "undefined".
        return getTrackingConfigurationValue(playerId, module, key, null);
    }

    /*************************************************************************
     * Whether the module's tracker logs in debug: "trackerCommands.debug" of its configuration.
     *************************************************************************/
    public boolean isTrackerDebugEnabled(final String module) {
        // The all-players configuration of the module is processed with null maps before the value
        // is read. The value goes through String.valueOf and Boolean.parseBoolean, so "TRUE" gives
        // true, while "yes" or the "undefined" fallback gives false.
        processTrackingConfiguration(ALL_PLAYERS_ID, module, null, null, null);
        return Boolean.parseBoolean(String.valueOf(
                getTrackingConfigurationValue(ALL_PLAYERS_ID, module, "trackerCommands.debug", false).getValue()));
    }

    /*************************************************************************
     * Remove the player listener a tracker chained to the player's ExoPlayer.
     *************************************************************************/
    public void removeChainedEventListeners(final String playerId) {
        // The listener is read from the store under this per-player key.
        final String key = Util.concatenate("AVIA.chainedEventListener_", playerId);
        final Object listener = ObjectStore.getInstance().get(key);
        final Object player = getInternalPlayer(playerId);
        // The listener is removed only when both objects have the ExoPlayer types. The store entry
        // is dropped in every case.
        if (listener instanceof Player.Listener && player instanceof Player) {
            ((Player) player).removeListener((Player.Listener) listener);
        }
        ObjectStore.getInstance().remove(key);
    }
}
