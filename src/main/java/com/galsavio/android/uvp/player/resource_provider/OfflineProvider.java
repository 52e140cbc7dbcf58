/*
 * Resource provider that plays media already stored on the device. loadContent records the player
 * id and autoplay choice, loads the persisted offline index and looks up the stored source URI for
 * the video's content id. It then fills VideoData with the content type, any stored captions and
 * any stored DRM type and URI, and hands it to loadPlayer, which starts VideoPlayer. A missing
 * entry is reported to PlayListManager rather than thrown, while unexpected exceptions are logged
 * and rethrown. The instance subscribes to event type 9 on construction and in start, drops it in
 * stop, and uses those events to reload live content after critical errors.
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
import com.galsavio.android.uvp.player.offline.PersistedDrmKeyStore;
import com.galsavio.android.uvp.player.offline.PersistedOfflineKeyStore;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider class for enabling the playback of media available offline on a device.
 *
 */
public class OfflineProvider implements EventHandlerInterface, ResourceProviderInterface {

    /**
     * File names appended to the downloader's index path for this player, locating the persisted
     * content index and the persisted DRM key store.
     */
    public static final String OFFLINE_INDEX_FILENAME = "OfflineKeys.uvp";
    public static final String OFFLINE_DRM_KEY_FILENAME = "OfflineDrmKeys.uvp";
    public static final int MIN_SDK = 16;

    /**
     * Set by loadContent; onEvent ignores events whose player id differs from it, and the events
     * sent by resume, pause and stop carry it, so those calls rely on loadContent having run
     * first.
     */
    private String playerId;
    /**
     * The same list is passed to subscribe and unSubscribe, so stop removes exactly the types that
     * the constructor and start added.
     */
    private final List <Integer> subscribedEventTypes = new ArrayList <Integer>();
    private VideoData videoData;
    private boolean autoPlay;
    private boolean inAd;
    private boolean inAdPod;
    private boolean paused;

    private final static String logTag = OfflineProvider.class.getName();

    /**
     * Constructor for the class.
     */
    public OfflineProvider() {

        // onEvent handles only type 9, whose value it reads as a UVPError; subscribing here means
        // such events reach the provider before start is called.
        subscribedEventTypes.add(9);
        EventDistributor.getInstance().subscribe(this, subscribedEventTypes);
        videoData = null;
        autoPlay = true;
        inAd	= false;
        inAdPod = false;
        paused = false;

    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void loadContent(String playerId, ResourceConfiguration resourceConfiguration) throws Exception {

        // Stored before any early return so that later events and notifications are tied to this
        // player.
        this.playerId = playerId;
        // Handle autoPlay workflow issues
        autoPlay = (Boolean)resourceConfiguration.getMetadata(611);
        // A false flag from metadata 611 can be overridden by a pending play request stored under
        // UVP.pendingPlay_ plus the player id; for example, metadata false with a stored true
        // gives autoPlay true, while metadata true is never overridden.
        if (!autoPlay) {
            Object o = ObjectStore.getInstance().get(Util.concatenate("UVP.pendingPlay_", playerId));
            if (o != null) {
                autoPlay = (Boolean)o;
            }
        }
        // Removed whether or not it was used, so a pending request applies to one load only.
        ObjectStore.getInstance().remove(Util.concatenate("UVP.pendingPlay_", playerId));
        // Initialize and store the requested configuration metadata
        Util.setStartPlayer(playerId, true);
        videoData = resourceConfiguration.getVideoData();
        // Without video data nothing further is set up, and no event or exception is raised.
        if (videoData == null) {
            return;
        }
        videoData.setAutoPlay(Util.getInternalMethodKeyTag(), autoPlay);
        // Store it in the player Map
        Util.setVideoData(playerId, videoData);

        try {
            videoData.setContext(resourceConfiguration.getContext());
            // Seeds the subtitle from metadata 105 with no URL; stored caption entries may replace
            // it further down.
            videoData.setSubtitleUri(Util.getInternalMethodKeyTag(), (String)resourceConfiguration.getMetadata(105), null);

            // Update OfflineKeyStore for the requested video and set it in VideoData if it is available
            final String offlineIndexPath = Util.concatenate(Downloader.getInstance().getIndexPath(playerId), OFFLINE_INDEX_FILENAME);
            // Loads the persisted index for this player before it is read or updated below.
            PersistedOfflineKeyStore.getInstance().loadDataStore(playerId, offlineIndexPath);
            if ((videoData.getContentUri() != null) && !videoData.getContentUri().equals("offline://")) {
                PersistedOfflineKeyStore.getInstance().put(offlineIndexPath, videoData.getContentId(),
                        (String)resourceConfiguration.getMetadata(103));
            }
            // Null means the index has no entry for this content id, which leads to the Offline
            // Content NOT available exception below.
            PersistedOfflineKeyStore.Value v = PersistedOfflineKeyStore.getInstance().get(videoData.getContentId());

            // Send the initialization event
            UVPEvent uvpEvent = new UVPEvent(playerId, 6, 2);
            // Sent before the lookup result is checked, so listeners get it even when the content
            // turns out to be missing.
            Util.sendEventNotification(uvpEvent);

            if (v != null) {
                final String sourceUri = v.getValue();
                // The stored URI replaces whatever content URI the caller supplied, and the
                // content type is recomputed from that new URI.
                videoData.setContentUri(Util.getInternalMethodKeyTag(), sourceUri);
                // Verify and update the content type in the videoData
                int contentType = Util.getContentType(videoData.getContentUri());
                videoData.setContentType(Util.getInternalMethodKeyTag(),contentType);
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 200, 0);

                // An index entry that yields no content URI is reported as Content URL Empty
                // instead of starting the player.
                if (videoData.getContentUri() != null) {
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 400, "CONTENT");
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 202, false);
                    // Marks the video for offline playback and reapplies the autoplay choice
                    // before the player reads the data.
                    videoData.setOfflinePlayback(Util.getInternalMethodKeyTag(), true);
                    videoData.setAutoPlay(Util.getInternalMethodKeyTag(), autoPlay);
                    // Load Closed Caption Info
                    PersistedOfflineKeyStore.Value ccLang = PersistedOfflineKeyStore.getInstance().get(Util.concatenate(videoData.getContentId(),".UVP.offlineCCLang"));
                    // Captions are applied only when both the .UVP.offlineCCLang and
                    // .UVP.offlineCCUrl entries exist for the content id; if either is missing,
                    // the subtitle set earlier stays.
                    if (ccLang != null) {
                        PersistedOfflineKeyStore.Value ccUrl = PersistedOfflineKeyStore.getInstance().get(Util.concatenate(videoData.getContentId(),".UVP.offlineCCUrl"));
                        if (ccUrl != null) {
                            videoData.setSubtitleUri(Util.getInternalMethodKeyTag(), ccLang.getValue(), ccUrl.getValue());
                        }
                    }
                    // Load DRM KS values (if any)
                    final String ksIndexPath = Util.concatenate(Downloader.getInstance().getIndexPath(playerId), OFFLINE_DRM_KEY_FILENAME);
                    // The DRM key store is loaded only on this path, so content without a stored
                    // URI never touches it.
                    PersistedDrmKeyStore.getInstance().loadDataStore(playerId, ksIndexPath);
                    final byte []drmDatas = PersistedDrmKeyStore.getInstance().get(videoData.getContentId());
                    // Without a DRM record for the content id, the video keeps the DRM type and
                    // URI it already had.
                    if (drmDatas != null) {
                        videoData.getDrm().setType(Util.getInternalMethodKeyTag(), PersistedDrmKeyStore.getInstance().getDrmType(drmDatas));
                        videoData.getDrm().setUri(Util.getInternalMethodKeyTag(), PersistedDrmKeyStore.getInstance().getDrmUri(drmDatas));
                    }
                    // Start the player with the offline content
                    loadPlayer(playerId, videoData);
                } else {
                    PlayListManager.getInstance().setException(playerId, "Content Unavailable Error", "Content URL Empty", new PlaybackAssetAccessException("Content Unavailable Error", null));
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().debug(logTag, "Exception (141): Content Unavailable");
                    }
                }
            } else {				// Offline content does not exist!
                    // The failure is recorded through PlayListManager and the method returns
                    // normally, without throwing.
                    PlayListManager.getInstance().setException(playerId, "Content Unavailable Error", "Offline Content NOT available", new PlaybackAssetAccessException("Content Unavailable Error", null));
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(logTag, "Exception (142): Content Unavailable");
                }
            }
        } catch (Exception e) {
            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(logTag, Util.concatenate("Exception (93): ",e.getMessage()));
            }
            // Rethrown after optional debug logging, so the caller still sees failures from the
            // stores, the context or the metadata casts.
            throw e;
        }

    }

    @Override
    public void setInAd(boolean inAd) {
        this.inAd = inAd;
    }

    /**
     * In debug mode this logs the time elapsed since the timestamp stored under UVP.loadTime_ plus
     * the player id, then starts VideoPlayer; any exception becomes a Playback Error warning
     * instead of propagating.
     */
    @Override
    public void loadPlayer(String playerId, VideoData videoData) {
        try {
            Long startTime = (Long) ObjectStore.getInstance().get(Util.concatenate("UVP.loadTime_", playerId));
            if (startTime != null) {
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(logTag, Util.concatenate("Processing Time (Provider Load): ",  (System.currentTimeMillis() - startTime), " mSecs"));
                }
            }
            // Load the player
            VideoPlayer.startPlayer(playerId, videoData);
        } catch (Exception e) {
            PlayListManager.getInstance().setWarning(playerId, "Playback Error",  e.getMessage(), e);
        }
    }

    @Override
    public boolean isInAd() {
        return inAd;
    }

    @Override
    public boolean isInAdSnap() {
        return false;
    }

    @Override
    public boolean isInAdPod() {
        return inAdPod;
    }

    @Override
    public boolean skip() {
        return false;
    }

    @Override
    public void adjustBitrate() {}

    @Override
    public void disablePostroll() {}

    @Override
    public long getAdCountDownTimer() {
        return -1;
    }

    @Override
    public long getContentCountDownTimer() {
        return -1;
    }

    /**
     * Clears the paused flag and sends event 27 with value 3; pause and stop send event 27 with
     * values 4 and 2.
     */
    @Override
    public void resume() {
        autoPlay = true;
        paused = false;
        Util.sendEventNotification(new UVPEvent(playerId, 27, 3));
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

    /**
     * Re-subscribes to the types that stop removes, so a stopped provider can receive them again.
     */
    @Override
    public void start() {
        // Nullify the paused state
        paused = false;
        EventDistributor.getInstance().subscribe(this, subscribedEventTypes);

    }

    /**
     * Marks the provider paused, stops event delivery, notifies listeners, then detaches this
     * provider from the player in PlayListManager.
     */
    @Override
    public void stop() {
        paused = true;
        EventDistributor.getInstance().unSubscribe(this, subscribedEventTypes);
        Util.sendEventNotification(new UVPEvent(playerId, 27, 2));
        PlayListManager.getInstance().removeResourceProvider(playerId);
    }

    /**
     * Only a critical error for this player on live content triggers a reload, and only while Util
     * reports a network connection; the auto-reload count is incremented after each such
     * loadPlayer call.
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
                // The reload uses the VideoData stored for the player by loadContent, not this
                // instance's own field.
                if (videoData != null && videoData.getLiveFlag()) {
                    if (Util.hasNetworkConnection(videoData)) {
                        try {
                            loadPlayer(playerId, videoData);
                            Util.incrementAutoReloadCount(playerId);
                        } catch (Exception e) {
                            PlayListManager.getInstance().setWarning(playerId, "Playback Error", e.getMessage(), new PlaybackAssetAccessException(e.getMessage(), e));
                            if (UVPAPI.getInstance().isDebugMode()) {
                                LogManager.getInstance().error(logTag, Util.concatenate("Exception (143): Reloading Live Stream -> ",e.getMessage()));
                            }
                        }
                    }
                }
            }
        }
    }

}
