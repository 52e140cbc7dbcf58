package com.galsavio.android.uvp.player.core;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.dao.UVPInlineInterface;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.exception.PlaybackException;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;

public final class UVPInline implements UVPInlineInterface, EventHandlerInterface {

    private static final String TAG = "com.galsavio.android.uvp.player.core.UVPInline";

    /**
     * Passed to the API for each player on initialization, before any playback is attempted.
     */
    private static final int MAX_REDIRECTS = 4;  // Maximum video playback redirects allowed before exception

    private final UVPInline thisInstance;  // A self-reference to this player
    private View surfaceView;    // Surface view onto which the video will be drawn
    private String playerId;        // Name used to identify this player

    /*************************************************************************
     * Create a new instance of UVPInline.
     *************************************************************************/
    public UVPInline() {
        this.thisInstance = this;
    }

    /*************************************************************************
     * Get the player Id associated with this player instance.
     * @return The player Id associated with this player instance.
     *************************************************************************/
    public String getPlayerId() {
        return this.playerId;
    }

    /*************************************************************************
     * Initialize this player for playback.
     * @param playerId  the Id for this player.
     *************************************************************************/
    protected void initialize(final String playerId, final View surfaceView) {

        this.playerId = playerId;
        // Set even when no video data exists or the view type is unsupported and the player is
        // never loaded.
        UVPAPI.getInstance().setMaximumRedirects(this.playerId, MAX_REDIRECTS);

        // Only load the player if video data exists and the view is a supported surface type
        if (Util.getVideoData(this.playerId) != null) {
            // Checked before SurfaceView because the spherical view is itself a SurfaceView
            // subclass; both branches load the same way.
            if (surfaceView instanceof SphericalGLSurfaceView) {
                this.surfaceView = surfaceView;
                loadPlayer();
            } else if (surfaceView instanceof SurfaceView) {
                this.surfaceView = surfaceView;
                loadPlayer();
            } else if (surfaceView instanceof TextureView) {
                this.surfaceView = surfaceView;
                loadPlayer();
            }
        }
    }

    /*************************************************************************
     * Create this player instance on the given view.
     *************************************************************************/
    @Override
    public void createInstance(final String playerId, final View view) {
        initialize(playerId, view);
    }

    /*************************************************************************
     * Pause playback and move the player to the background.
     *************************************************************************/
    public void pauseInstance(final String playerId) {
        try {
            // Arguments differ from both resume paths; the meaning of the boolean flags is defined
            // by the API.
            UVPAPI.getInstance().setBackground(playerId, true, true, false);
        } catch (final UVPAPIException e) {
            AviaLog.e("Exception (11): " + e.getMessage(), e);
        }
    }

    /*************************************************************************
     * Bring the player back to the foreground and reload it. The given
     * playerId identifies the app specific player instance.
     *************************************************************************/
    @Override
    public void resumeInstance(final String playerId) {

        try {

            UVPAPI.getInstance().setBackground(playerId, false, true, false);

        } catch (final UVPAPIException e) {
            AviaLog.e("Exception (12): " + e.getMessage(), e);
        }

        // Runs even when leaving the background failed; a missing content URI is reported as a
        // playback error.
        loadPlayer();
    }

    /*************************************************************************
     * Bring the player back to the foreground on the given view and reload it.
     * @param playerId  identifies the player instance.
     * @param view  the view onto which the video is rendered.
     *************************************************************************/
    @Override
    public void resumeInstance(final String playerId, final View view) {

        try {

            // Assigned inside the try so the new view is kept even if leaving the background
            // throws.
            this.surfaceView = view;
            UVPAPI.getInstance().setBackground(playerId, false, false, false);

        } catch (final UVPAPIException e) {
            AviaLog.e("Exception (14): " + e.getMessage(), e);
        }

        loadPlayer();
    }

    /*************************************************************************
     * Load the player for playback.
     *************************************************************************/
    private void loadPlayer() {

        final VideoPlayer.VideoData videoData = Util.getVideoData(this.playerId);
        if (videoData != null && videoData.getContentUri() != null) {
            // Always asks for autoplay; whether playback actually starts still depends on the
            // video data and background state.
            preparePlayer(true);
        } else {
            PlaybackManager.getInstance().setException(
                    this.playerId,
                    "Playback Error",
                    "Empty URL",
                    new PlaybackException("Playback Error", new Exception("Empty URL")),
                    11);
        }
    }

    /*************************************************************************
     * Prepare the player for playback; this should be called in the
     * background as needed to ensure responsive UI.
     *************************************************************************/
    protected void preparePlayer(final boolean autoPlay) {

        try {

            // Set the data used to initialize the video
            final VideoPlayer.VideoData videoData = Util.getVideoData(this.playerId);
            if (videoData == null) {
                return;
            }

            // Do not initialize the player if the Custom Player Flag is set, in which case
            // a custom player interface must be used to provide the UI implementation
            if (CustomPlayerAPI.getInstance().useCustomPlayer(this.playerId)) {
                // A custom player supplies its own UI, so no events are subscribed and no surface
                // is attached.
                return;
            }

            // Subscribe to UVP events for termination requests
            UVPAPI.getInstance().subscribeToEvents(
                    this.playerId, this, UVPEvent.EVENT_DESTROY, UVPEvent.EVENT_DONE);

            // Initialize the player and player data source and start to load the media and play
            AviaLog.d("Initialize: " + videoData.getContentUri());
            // Must run before the surface is set and before the seek, which both act on the
            // initialized player.
            UVPAPI.getInstance().initialize(this.playerId, videoData);

            // Configure the other player settings
            if (this.surfaceView != null) {
                UVPAPI.getInstance().setVideoSurface(this.playerId, this.surfaceView);
            }
            // A saved position is restored only for content, never for ads, and only when it is
            // positive.
            if (!videoData.getAdFlag()
                    && Util.getPlayerPosition(this.playerId) > 0) {
                Util.seekToInternal(
                        this.playerId, Util.getPlayerPosition(this.playerId), false);
            }

            preparePlayerInternal(this.playerId, videoData, autoPlay);

        } catch (final Exception e) {
            AviaLog.e("Exception.preparePlayer: " + e.getMessage(), e);
            PlaybackManager.getInstance().setException(
                    this.playerId,
                    "Playback Error",
                    e.getMessage(),
                    new PlaybackException(e.getMessage(), e),
                    11);
        }
    }

    /*************************************************************************
     * Configure the player for playback; this should be called in the
     * background as needed to ensure responsive UI.
     *************************************************************************/
    private void preparePlayerInternal(
            final String playerId, final VideoPlayer.VideoData videoData, final boolean autoPlay)
            throws UVPAPIException {
        // A backgrounded player is always paused, even when the video data and caller both request
        // autoplay.
        if (videoData.isAutoPlay() && (!Util.isBackgrounded(playerId))) {
            if (autoPlay) {
                UVPAPI.getInstance().play(playerId, false);
            } else {
                UVPAPI.getInstance().pause(playerId, false);
            }
        } else {
            UVPAPI.getInstance().pause(playerId, false);
            AviaLog.d("Non-Auto Play: " + videoData.getContentUri());
        }
    }

    /*************************************************************************
     * Handle the given UVP player event.
     * @param event the new event instance; do not change or re-use it.
     *************************************************************************/
    @Override
    public void onEvent(final UVPEvent event) {

        final String playerId = event.getPlayerId();
        // Events for other players are ignored; a null event player Id throws here.
        if (!playerId.equals(this.playerId)) {
            return;
        }

        // Stop the player on the subscribed termination events
        switch (event.getType()) {

            // These match the two event types subscribed in preparePlayer; both stop this player.
            case UVPEvent.EVENT_DONE:
            case UVPEvent.EVENT_DESTROY:
                UVPAPI.getInstance().stop(this.playerId, false);
                break;
        }
    }
}
