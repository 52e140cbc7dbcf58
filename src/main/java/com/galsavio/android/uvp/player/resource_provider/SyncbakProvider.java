/*
 * Resource provider that resolves a streamed or offline video from configuration metadata and then
 * either starts playback or hands the video to a downloader. loadContent settles the autoplay
 * choice, stores the VideoData for the player, and broadcasts the configuration in event 7. It
 * fills the subtitle, the redirect-followed content URI and the live flag from metadata, then
 * calls resolveAndLoad, which follows redirects again, recomputes the content type, resets
 * playback metadata and calls loadPlayer. loadPlayer chooses between announcing missing content,
 * sending offline non-live content to a downloader, and starting VideoPlayer. Critical errors on
 * live content trigger a reload through onEvent while a network connection is reported.
 */
package com.galsavio.android.uvp.player.resource_provider;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.UVPError;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.offline.Downloader;
import com.galsavio.android.uvp.player.offline.dao.ExternalDownloaderVideoData;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the provider class for enabling the playback with Syncbak.
 *
 */
public final class SyncbakProvider implements EventHandlerInterface, ResourceProviderInterface {

    public static final int MIN_SDK = 16;

    /**
     * Set by loadContent; onEvent ignores events for other players, and resume, pause, stop and
     * the countdown query all use this id.
     */
    private String playerId;
    private final String logTag = SyncbakProvider.class.getName();
    private final List<Integer> subscribedEventTypes = new ArrayList<Integer>();
    private VideoData videoData = null;
    /**
     * Recomputed on each loadContent; loadPlayer copies it into the video data on every call,
     * including reloads from onEvent.
     */
    private boolean autoPlay = true;
    private final String providerId = null;
    /**
     * Taken from the configuration by Util.isOffline; together with the live flag, it decides in
     * loadPlayer whether content is downloaded rather than played.
     */
    private boolean offline = false;
    private boolean inAd = false;
    private boolean inAdPod = false;
    private boolean paused = false;

    /**
     * Constructor for the class.
     */
    public SyncbakProvider() {
        // Registers for type 9 events, whose value onEvent reads as a UVPError, from construction
        // onward.
        subscribedEventTypes.add(9);
        EventDistributor.getInstance().subscribe(this, subscribedEventTypes);
    }

    @Override
    public String getId() {
        return providerId;
    }

    @Override
    public void setInAd(boolean inAd) {
        this.inAd = inAd;
    }

    @Override
    public boolean isInAd() {
        return inAd;
    }

    @Override
    public boolean isInAdPod() {
        return inAdPod;
    }

    @Override
    public void loadContent(String playerId, ResourceConfiguration resourceConfiguration) throws Exception {
        this.playerId = playerId;
        // Handle autoPlay workflow issues
        autoPlay = (Boolean)resourceConfiguration.getMetadata(611);
        // Metadata 611 gives the autoplay flag; only a false value can be replaced by a pending
        // play request stored for this player, and that request is removed in every case.
        if (!autoPlay) {
            Object o = ObjectStore.getInstance().get(Util.concatenate("UVP.pendingPlay_", playerId));
            if (o != null) {
                autoPlay = (Boolean)o;
            }
        }
        ObjectStore.getInstance().remove(Util.concatenate("UVP.pendingPlay_", playerId));
        // Evaluated before the video data check, so the flag reflects this configuration even if
        // loading stops there.
        offline = Util.isOffline(resourceConfiguration);
        // Initialize and store the requested configuration metadata
        Util.setStartPlayer(playerId, true);
        videoData = resourceConfiguration.getVideoData();
        if (videoData == null) {
            return;
        }
        videoData.setAutoPlay(Util.getInternalMethodKeyTag(), autoPlay);
        // Store it in the player Map
        Util.setVideoData(playerId, videoData);
        // Send the resource configuration to the player
        UVPEvent uvpEvent = new UVPEvent(playerId, 7);
        // Listeners receive the whole resource configuration before the content URI is resolved.
        uvpEvent.setValue(Util.getInternalMethodKeyTag(), resourceConfiguration);
        Util.sendEventNotification(uvpEvent);
        videoData.setContext(resourceConfiguration.getContext());
        // Subtitle language and URL come from metadata 105 and 104.
        videoData.setSubtitleUri(Util.getInternalMethodKeyTag(), (String)resourceConfiguration.getMetadata(105), (String)resourceConfiguration.getMetadata(104));
        // Metadata 103 supplies the content URI, which is passed through Util.followRedirects with
        // this player's context.
        videoData.setContentUri(Util.getInternalMethodKeyTag(), Util.followRedirects(playerId, videoData.getContext(), (String)resourceConfiguration.getMetadata(103)));
        // Metadata 400 is unboxed as the live flag, which later decides both the offline branch in
        // loadPlayer and reloads in onEvent.
        videoData.setLive((Boolean)resourceConfiguration.getMetadata(400));
        resolveAndLoad(playerId, videoData);
    }

    /**
     * Follows redirects on the current content URI again, recomputes the content type from the
     * result and resets playback metadata before loading. A null videoData does nothing, and
     * exceptions are logged in debug mode and rethrown to loadContent's caller.
     */
    private void resolveAndLoad(String playerId, VideoData videoData) throws Exception  {
        if (videoData != null) {
            try {
                videoData.setContentUri(Util.getInternalMethodKeyTag(), Util.followRedirects(playerId, videoData.getContext(), videoData.getContentUri()));
                // Verify and update the content type in the videoData
                int contentType = Util.getContentType(videoData.getContentUri());
                videoData.setContentType(Util.getInternalMethodKeyTag(), contentType);
                // Reset the playback metadata
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 200, 0);
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 903, 3);

                // Sent before the null check, so it goes out even when no content URI was
                // resolved.
                UVPEvent uvpEvent = new UVPEvent(playerId, 6, 2);
                Util.sendEventNotification(uvpEvent);
                // A null URI after redirects is reported as Content URL Empty, and the player is
                // not loaded.
                if (videoData.getContentUri() != null) {
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 400, "CONTENT");
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 202, false);
                    loadPlayer(playerId, videoData);
                } else {
                    PlayListManager.getInstance().setException(playerId, "Content Unavailable Error", "Content URL Empty", new PlaybackAssetAccessException("Content Unavailable Error", null));
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().debug(logTag, "Exception (146): Content Unavailable");
                    }
                }
            } catch (Exception e) {
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().error(logTag, Util.concatenate("Exception (96): ",e.getMessage()));
                }
                throw e;
            }
        }
    }

    /**
     * Reapplies the autoplay choice, then routes the video by content URI, offline flag and live
     * flag; a null videoData does nothing, and any exception becomes a Playback Error warning
     * rather than propagating.
     */
    @Override
    public void loadPlayer(String playerId, VideoData videoData) {
        if (videoData != null) {
            try {
                videoData.setAutoPlay(Util.getInternalMethodKeyTag(), autoPlay);
                // With no content URI, the player is not started; an ad video sends event 1 with
                // value 2, and any other video sends event 2 with value 2.
                if (videoData.getContentUri() == null) {
                    if (videoData.getAdFlag()) {
                        UVPEvent uvpEvent = new UVPEvent(playerId, 1, 2);
                        Util.sendEventNotification(uvpEvent);
                    } else {
                        UVPEvent uvpEvent = new UVPEvent(playerId, 2, 2);
                        Util.sendEventNotification(uvpEvent);
                    }
                } else {
                    Long startTime = (Long) ObjectStore.getInstance().get(Util.concatenate("UVP.loadTime_", playerId));
                    if (startTime != null) {
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().debug(logTag, Util.concatenate("Processing Time (Provider Load): ",  (System.currentTimeMillis() - startTime), " mSecs"));
                        }
                    }
                    // Verify that we are in fact, running offline
                    if (offline && !videoData.getLiveFlag()) {
                        // Offline non-live content is never played directly. With an external
                        // downloader, the DRM type and URI, content URI, content type and
                        // subtitles are packed into ExternalDownloaderVideoData and sent as event
                        // 34 with value 8; otherwise the built-in Downloader receives the video.
                        // Live content goes to the player even when offline is set.
                        if (Util.isExternalDownloader(playerId)) {
                            final UVPEvent uvpEvent = new UVPEvent(playerId, 34, 8);
                            uvpEvent.setValue(Util.getInternalMethodKeyTag(),
                                    new ExternalDownloaderVideoData(videoData.getDrm().getType(), videoData.getDrm().getUri(), videoData.getContentUri(), videoData.getContentType(), videoData.getSubtitleUriMap()));
                            Util.sendEventNotification(uvpEvent);
                        } else {
                            // Download the content
                            Downloader.getInstance().download(playerId, videoData);
                        }
                    } else {
                        VideoPlayer.startPlayer(playerId, videoData);
                    }
                }
            } catch (Exception e) {
                PlayListManager.getInstance().setWarning(playerId, "Playback Error", e.getMessage(), e);
            }
        }
    }

    @Override
    public void resume() {
        // Clears the paused flag and sends event 27 with value 3; pause and stop send event 27
        // with values 4 and 2.
        autoPlay = true;
        paused = false;
        Util.sendEventNotification(new UVPEvent(playerId, 27, 3));
    }

    @Override
    public boolean skip() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
    @Override
    public void pause() {
        paused = true;
        Util.sendEventNotification(new UVPEvent(playerId, 27, 4));
    }

    @Override
    public void start() {
        // Nullify the paused state
        paused = false;
        // Re-subscribes to the types that stop removes, so a stopped provider can receive them
        // again.
        EventDistributor.getInstance().subscribe(this, subscribedEventTypes);

    }

    @Override
    public void stop() {
        paused = true;
        EventDistributor.getInstance().unSubscribe(this, subscribedEventTypes);
        Util.sendEventNotification(new UVPEvent(playerId, 27, 2));
        PlayListManager.getInstance().removeResourceProvider(playerId);
    }

    @Override
    public void adjustBitrate() {
    }

    @Override
    public void disablePostroll() {
    }

    @Override
    public long getAdCountDownTimer() {
        return -1;
    }

    /**
     * Remaining content time is duration minus position as reported by UVPAPI; for example, 60000
     * and 15000 give 45000. The value -1 means the API raised UVPAPIException.
     */
    @Override
    public long getContentCountDownTimer() {
        try {
            final long contentDuration = UVPAPI.getInstance().getContentDuration(playerId);
            final long contentPosition = UVPAPI.getInstance().getContentPosition(playerId);
            return contentDuration-contentPosition;
        } catch (UVPAPIException e) {
            return -1;
        }
    }

    @Override
    public boolean isInAdSnap() {
        return false;
    }

    /**
     * Only a critical error for this player on live content triggers a reload, and only while Util
     * reports a network connection; the reload reuses the stored VideoData, and the auto-reload
     * count is incremented after each such loadPlayer call.
     */
    @Override
    public void onEvent(UVPEvent uvpEvent) {
        // If this event is not intended for this instance, then return
        if (!uvpEvent.getPlayerId().equals(playerId)) {
            return;
        }

        if (uvpEvent.getType() == 9) {
            UVPError error = (UVPError)uvpEvent.getValue();
            if (error.getErrorClass() == UVPError.ERROR_CLASS_CRITICAL) {
                VideoData videoData = Util.getVideoData(playerId);
                if (videoData != null && videoData.getLiveFlag()) {
                    if (Util.hasNetworkConnection(videoData)) {
                        try {
                            loadPlayer(playerId, videoData);
                            Util.incrementAutoReloadCount(playerId);
                        } catch (Exception e) {
                            PlayListManager.getInstance().setWarning(playerId, "Playback Error", e.getMessage(), new PlaybackAssetAccessException(e.getMessage(), e));
                            if (UVPAPI.getInstance().isDebugMode()) {
                                LogManager.getInstance().error(logTag, Util.concatenate("Exception (147): Reloading Live Stream -> ",e.getMessage()));
                            }
                        }
                    }
                }
            }
        }
    }
}
