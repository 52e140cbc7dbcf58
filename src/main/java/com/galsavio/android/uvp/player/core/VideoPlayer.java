/*
 * Wraps an ExoPlayer instance for one player id. startPlayer hands the id and the stored surface
 * view to the inline player's createInstance. The constructor builds the player with the SDK's
 * load control, bandwidth meter, codec selector and an OkHttp data source, then picks a DASH, HLS
 * or progressive source with a DRM session manager and prepares it. Acting as its own player's
 * listener, the class turns state changes, the first frame, errors, track and cue changes, and
 * format switches into UVP events. While the player is playing, a main-thread handler ticks once a
 * second to refresh a cached PlaybackPosition, and that snapshot answers position queries after
 * release. VideoData and its DRM hold the description of the resource, and their keyed setters
 * only apply a change when given the internal method key tag.
 */
package com.galsavio.android.uvp.player.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.dao.UVPInlineInterface;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.core.util.NetworkInterceptor;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.OkHttpCookieJar;
import com.galsavio.android.uvp.player.core.util.UVPBandwidthMeter;
import com.galsavio.android.uvp.player.core.util.UVPLoadControl;
import com.galsavio.android.uvp.player.core.util.UVPMediaCodecSelector;
import com.galsavio.android.uvp.player.core.util.UVPMediaDrmCallback;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.PlaybackPosition;
import com.galsavio.android.uvp.player.dao.SubtitleCue;
import com.galsavio.android.uvp.player.dao.TrackFormat;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.exception.PlaybackDecoderException;
import com.galsavio.android.uvp.player.exception.PlaybackException;
import com.galsavio.android.uvp.player.monitor.ProcessMonitor;
import com.galsavio.android.uvp.player.quirks.Quirks;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * The video player of one player id: an ExoPlayer instance built with the SDK's load control,
 * bandwidth meter, codec selector, DRM callback and OkHttp data source (with the SDK's network
 * interceptor and cookie jar). It reports the player's state as UVP events.
 *
 * @exclude
 */
public final class VideoPlayer implements Player.Listener, AnalyticsListener {

    public static final UUID PLAYREADY_UUID = C.PLAYREADY_UUID;

    /**
     * The progress tick period in ms; onProgress also divides the CPU check interval by it.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private final String playerId;
    private final SimpleExoPlayer player;
    private final UVPLoadControl loadControl;
    private final DefaultTrackSelector trackSelector;
    /**
     * Bound to the main looper, so progress ticks run on the main thread whatever thread started
     * playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single fixed runnable instance, so that removeCallbacks can cancel every pending tick.
     */
    private final Runnable progressRunnable = this::onProgress;
    /**
     * The snapshot is replaced whole and never changed in place, and the field is volatile, so
     * other threads always read a complete snapshot.
     */
    private volatile PlaybackPosition playbackPosition = new PlaybackPosition();
    private View surface;
    private boolean firstFrame;
    /**
     * Set on the first READY state; buffering before that is the initial load and is not reported
     * as a buffer event.
     */
    private boolean ready;
    /**
     * True between a reported buffer start and its buffer end, so each start is paired with
     * exactly one end.
     */
    private boolean buffering;
    private boolean released;
    private int progressCount;

    /*************************************************************************
     * Start the player of the id on the video data: the inline player on the player's surface
     * creates it and starts playback. Runs on the main thread.
     *************************************************************************/
    public static void startPlayer(final String playerId, final VideoData videoData) {
        // When called off the main thread, the method re-posts itself to the main looper and
        // returns, so the code below always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> startPlayer(playerId, videoData));
            return;
        }
        // A newer resource replaced this one meanwhile
        if (Util.getVideoData(playerId) != videoData) {
            return;
        }
        // The surface is stored in the ObjectStore under the player id; without it there is
        // nothing to render on, and the start is dropped after a warning.
        final Object surfaceObject = ObjectStore.getInstance().get(Util.concatenate("AVIA.playerSurface_", playerId));
        if (surfaceObject == null) {
            AviaLog.w("No player surface for " + playerId);
            return;
        }
        // The stored value must be a PlayerSurface and its inline interface a UVPInlineInterface,
        // or these casts throw ClassCastException.
        final PlayerSurface playerSurface = (PlayerSurface) surfaceObject;
        ((UVPInlineInterface) playerSurface.getUvpInlineInterface()).createInstance(playerId, playerSurface.getView());
    }

    /*************************************************************************
     * Build the player for the video data and prepare it.
     *************************************************************************/
    public static VideoPlayer create(final String playerId, final Context context, final VideoData videoData) {
        return new VideoPlayer(playerId, context, videoData);
    }

    /**
     * Builds the full ExoPlayer pipeline in order: the player, the network stack, DRM, then a
     * media source matching the content type, and finally prepare.
     */
    private VideoPlayer(final String playerId, final Context context, final VideoData videoData) {
        this.playerId = playerId;

        // The offline flag goes to the bandwidth meter, and the same meter instance feeds the
        // player and both data source factories.
        final UVPBandwidthMeter bandwidthMeter = new UVPBandwidthMeter(playerId, videoData.isOfflinePlayback());
        // The live flag selects the load control's behaviour; the same instance is exposed by
        // getLoadControl.
        loadControl = new UVPLoadControl(playerId, videoData.getLiveFlag());
        trackSelector = new DefaultTrackSelector(context);
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setMediaCodecSelector(new UVPMediaCodecSelector(playerId));
        player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        // The player is registered as both a player listener and an analytics listener; release
        // removes both registrations.
        player.addListener(this);
        player.addAnalyticsListener(this);

        // Network: OkHttp with the SDK's interceptor and cookie jar
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new NetworkInterceptor(playerId))
                .cookieJar(OkHttpCookieJar.getInstance(playerId))
                .retryOnConnectionFailure(Constants.OKHTTP_RETRY_ON_CONNECTION_FAILURE)
                .build();
        // HTTP loads go through the OkHttp client above, so media requests pass the SDK's
        // interceptor and cookie jar.
        final HttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSourceFactory(
                client, com.google.android.exoplayer2.util.Util.getUserAgent(context, "UVP"), bandwidthMeter);
        // The default factory serves local and asset URIs itself and hands http and https to the
        // OkHttp factory.
        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);

        // One DRM manager is built here and applied to whichever source type is built below.
        final DrmSessionManager drmSessionManager = getDrmSessionManager(playerId, videoData, httpDataSourceFactory);
        final MediaItem mediaItem = MediaItem.fromUri(videoData.getContentUri());
        final MediaSource mediaSource;
        // DASH and HLS get their own factories; every other value, the progressive type included,
        // falls to a progressive source.
        switch (videoData.getContentType()) {
            case VideoData.CONTENT_TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem);
                break;
            case VideoData.CONTENT_TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem);
                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem);
                break;
        }
        // Scaling mode and volume are read from the ObjectStore now; later changes there only take
        // effect when these methods are called again.
        applyScalingMode();
        applyVolume();
        player.setMediaSource(mediaSource);
        // prepare starts loading the source; playback itself only starts once play sets
        // playWhenReady.
        player.prepare();
    }

    private static DrmSessionManager getDrmSessionManager(final String playerId, final VideoData videoData,
                                                          final HttpDataSource.Factory httpDataSourceFactory) {
        final UUID uuid;
        // The Widevine, PlayReady and ClearKey types each pick their scheme UUID; any other type
        // returns DRM_UNSUPPORTED and no license callback is built.
        switch (videoData.getDrm().getType()) {
            case BaseResourceConfiguration.DRM_TYPE_WIDEVINE:
                uuid = C.WIDEVINE_UUID;
                break;
            case BaseResourceConfiguration.DRM_TYPE_PLAYREADY:
                uuid = C.PLAYREADY_UUID;
                break;
            case BaseResourceConfiguration.DRM_TYPE_CLEARKEY:
                uuid = C.CLEARKEY_UUID;
                break;
            default:
                return DrmSessionManager.DRM_UNSUPPORTED;
        }
        // License requests use the same OkHttp data source factory as the media; each configured
        // header is set as a key request property.
        final UVPMediaDrmCallback callback = new UVPMediaDrmCallback(playerId, videoData.getDrm().getUri(), httpDataSourceFactory);
        for (Map.Entry<String, String> header : videoData.getDrm().getDrmHeaders().entrySet()) {
            callback.setKeyRequestProperty(header.getKey(), header.getValue());
        }
        // The DRM parameters are passed as key request parameters, and the framework MediaDrm
        // provider is used for the chosen scheme.
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setKeyRequestParameters(videoData.getDrm().getDrmParameters())
                .build(callback);
    }

    public String getPlayerId() {
        return playerId;
    }

    public SimpleExoPlayer getInternalPlayer() {
        // Returns null after release, so callers cannot drive a released player through this.
        return released ? null : player;
    }

    public UVPLoadControl getLoadControl() {
        return loadControl;
    }

    /*************************************************************************
     * Control
     *************************************************************************/

    public void play() {
        // This only sets playWhenReady; the actual playing state arrives through
        // onIsPlayingChanged, which starts the progress ticks.
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void stop() {
        player.stop();
        // Also cancels any pending tick; onIsPlayingChanged posts a new one once playback runs
        // again.
        handler.removeCallbacks(progressRunnable);
    }

    public void seekTo(final long positionMs) {
        player.seekTo(positionMs);
        // The cached position is refreshed at once, so readers see the seek target without waiting
        // for the next tick.
        updatePlaybackPosition();
    }

    public boolean isPlaying() {
        // Reports false after release without touching the released player.
        return !released && player.isPlaying();
    }

    public void release() {
        // The guard makes a second release do nothing; the flag also switches the position getters
        // over to the cached snapshot.
        if (!released) {
            released = true;
            handler.removeCallbacks(progressRunnable);
            player.removeListener(this);
            player.removeAnalyticsListener(this);
            player.release();
        }
    }

    public void setVideoSurface(final View surface) {
        this.surface = surface;
        // Only a SurfaceView or a TextureView is attached to the player; any view is still kept in
        // the field, where onCues uses it to reach the root view.
        if (surface instanceof SurfaceView) {
            player.setVideoSurfaceView((SurfaceView) surface);
        } else if (surface instanceof TextureView) {
            player.setVideoTextureView((TextureView) surface);
        }
    }

    public void clearVideoSurface() {
        if (!released) {
            player.clearVideoSurface();
        }
    }

    public void applyScalingMode() {
        final Object mode = ObjectStore.getInstance().get(Util.concatenate("AVIA.scalingMode_", playerId));
        // With no mode stored, the player scales to fit; a stored mode must be an Integer.
        player.setVideoScalingMode(mode == null ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT : (Integer) mode);
    }

    public void applyVolume() {
        final boolean mute = Boolean.TRUE.equals(ObjectStore.getInstance().get(Util.concatenate("AVIA.volumeMute_", playerId)));
        final Object level = ObjectStore.getInstance().get(Util.concatenate("AVIA.volumeLevel_", playerId));
        // The level is a percentage: a stored 50 gives a volume of 0.5, a missing level gives 1.0,
        // and mute overrides any level with 0.
        player.setVolume(mute ? 0f : (level == null ? 100 : (Integer) level) / 100f);
    }

    /*************************************************************************
     * Position
     *************************************************************************/

    public long getContentPosition() {
        // After release the last cached snapshot answers, so the position stays readable once the
        // player is gone.
        return released ? playbackPosition.getContentPosition() : player.getCurrentPosition();
    }

    /*************************************************************************
     * @return the duration in ms, -1 when unknown.
     *************************************************************************/
    public long getContentDuration() {
        final long duration = released ? playbackPosition.getContentDuration() : player.getDuration();
        // ExoPlayer's unset time becomes -1, for example before the duration of the source is
        // known.
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    /**
     * Reports 0 after release.
     */
    public int getBufferPercentage() {
        return released ? 0 : player.getBufferedPercentage();
    }

    /*************************************************************************
     * The position as of the last state change or progress tick; safe on any thread.
     *************************************************************************/
    public PlaybackPosition getPlaybackPosition() {
        return playbackPosition;
    }

    private void updatePlaybackPosition() {
        // A fresh snapshot is filled completely and then published by a single volatile write, so
        // readers never see a half-filled one.
        final PlaybackPosition position = new PlaybackPosition();
        final long duration = getContentDuration();
        position.setContentPosition(player.getCurrentPosition());
        position.setContentDuration(duration);
        // Absolute and content values are set from the same player readings.
        position.setAbsolutePosition(player.getCurrentPosition());
        position.setAbsoluteDuration(duration);
        position.setLive(player.isCurrentWindowLive());
        playbackPosition = position;
        final VideoData videoData = Util.getVideoData(playerId);
        if (videoData != null) {
            // The position, and the duration when it is above 0, are also stored as metadata on
            // the player's current VideoData under the internal key tag.
            videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, position.getContentPosition());
            if (duration > 0) {
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 605, duration);
            }
        }
    }

    private void onProgress() {
        // A tick that was posted before release exits here without rescheduling itself.
        if (released) {
            return;
        }
        updatePlaybackPosition();
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_PROGRESS));
        // ProcessMonitor analyses on every Nth tick, where N is the CPU check interval divided by
        // the tick period; for instance, if that interval were 10000 ms, every 10th one-second
        // tick would trigger it.
        if (++progressCount % (Constants.CPU_USAGE_CHECK_INTERVAL / PROGRESS_INTERVAL) == 0) {
            ProcessMonitor.getInstance().analyze(playerId);
        }
        // The tick reschedules itself only while the player is playing; onIsPlayingChanged starts
        // a new chain when playback resumes.
        if (player.isPlaying()) {
            handler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
        }
    }

    /*************************************************************************
     * Tracks
     *************************************************************************/

    private static int getRendererType(final int trackType) {
        // Maps the SDK's track types to ExoPlayer renderer types; closed captions map to text, and
        // any other value to unknown.
        switch (trackType) {
            case TrackFormat.TYPE_AUDIO:
                return C.TRACK_TYPE_AUDIO;
            case TrackFormat.TYPE_VIDEO:
                return C.TRACK_TYPE_VIDEO;
            case TrackFormat.TYPE_CC:
                return C.TRACK_TYPE_TEXT;
            default:
                return C.TRACK_TYPE_UNKNOWN;
        }
    }

    /** The tracks of the type as {renderer, group, track} positions, in order. */
    private List<int[]> getTrackPositions(final int trackType) {
        final List<int[]> positions = new ArrayList<>();
        // After release, or before tracks are known, there is no mapped info and the result is
        // empty.
        final MappingTrackSelector.MappedTrackInfo info = released ? null : trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return positions;
        }
        // Renderers, groups and tracks are walked in order, so a list index is the SDK's track
        // index for the type; two audio groups of 2 and 3 tracks give indices 0 to 4, with index 3
        // being group 1, track 1.
        for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
            if (info.getRendererType(renderer) != getRendererType(trackType)) {
                continue;
            }
            final TrackGroupArray groups = info.getTrackGroups(renderer);
            for (int group = 0; group < groups.length; group++) {
                for (int track = 0; track < groups.get(group).length; track++) {
                    positions.add(new int[]{renderer, group, track});
                }
            }
        }
        return positions;
    }

    public int getTrackCount(final int trackType, final boolean live) {
        // The count comes from the same walk as the indices used by getSelectedTrack and
        // setSelectedTrack.
        return getTrackPositions(trackType).size();
    }

    public List<TrackFormat> getTrackFormats(final int trackType) {
        final List<TrackFormat> formats = new ArrayList<>();
        final MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        for (int[] position : getTrackPositions(trackType)) {
            // Each stored position is looked up again in the current mapped info to read its
            // format.
            formats.add(toTrackFormat(info.getTrackGroups(position[0]).get(position[1]).getFormat(position[2])));
        }
        return formats;
    }

    private static TrackFormat toTrackFormat(final Format format) {
        final String key = Util.getInternalMethodKeyTag();
        final TrackFormat trackFormat = new TrackFormat();
        trackFormat.setTrackId(key, format.id);
        trackFormat.setCodecs(key, format.codecs);
        // The codecs string is passed along with the key tag and the sample MIME type.
        trackFormat.setMimeType(format.codecs, key, format.sampleMimeType);
        trackFormat.setLanguage(key, format.language);
        trackFormat.setLabel(key, Util.emptyIfNull(format.label));
        trackFormat.setBitrate(key, format.bitrate);
        trackFormat.setWidth(key, format.width);
        trackFormat.setHeight(key, format.height);
        trackFormat.setFrameRate(key, format.frameRate);
        trackFormat.setSampleRate(key, format.sampleRate);
        trackFormat.setChannels(key, format.channelCount);
        // Selection flags are bit fields and each test isolates one bit; flags holding default and
        // forced give true, true and false for default, forced and autoselect.
        trackFormat.setDefault(key, (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0);
        trackFormat.setForced(key, (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0);
        trackFormat.setAutoSelect(key, (format.selectionFlags & C.SELECTION_FLAG_AUTOSELECT) != 0);
        trackFormat.setRoles(key, format.roleFlags);
        return trackFormat;
    }

    /*************************************************************************
     * Index of the selected track of the type, -1 for none.
     *************************************************************************/
    public int getSelectedTrack(final int trackType) {
        if (released) {
            return -1;
        }
        final List<int[]> positions = getTrackPositions(trackType);
        // A track counts as selected when its renderer's selection holds the same TrackGroup
        // instance and contains the track's index; the first match in list order is returned.
        final TrackSelectionArray selections = player.getCurrentTrackSelections();
        final MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        for (int i = 0; i < positions.size(); i++) {
            final int[] position = positions.get(i);
            final TrackSelection selection = selections.get(position[0]);
            final TrackGroup group = info.getTrackGroups(position[0]).get(position[1]);
            if (selection != null && selection.getTrackGroup() == group
                    && selection.indexOf(position[2]) != -1) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedTrack(final int trackType, final int index, final boolean userAction) {
        final List<int[]> positions = getTrackPositions(trackType);
        // Out-of-range indices are ignored, and so is every index while there are no tracks, for
        // example after release.
        if (index < 0 || index >= positions.size()) {
            return;
        }
        final int[] position = positions.get(index);
        final TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(position[0]);
        // The renderer is enabled and overridden to the single chosen track, replacing any earlier
        // override for that renderer and group array.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(position[0], false)
                .setSelectionOverride(position[0], groups,
                        new DefaultTrackSelector.SelectionOverride(position[1], position[2])));
    }

    /*************************************************************************
     * Show the captions of the language, or none (null).
     *************************************************************************/
    public void selectCaptionLanguage(final String language) {
        final DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        final MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
                if (info.getRendererType(renderer) == C.TRACK_TYPE_TEXT) {
                    // Each text renderer loses its overrides; it is disabled when language is null
                    // and enabled otherwise, leaving the preferred language to drive the choice.
                    parameters.clearSelectionOverrides(renderer).setRendererDisabled(renderer, language == null);
                }
            }
        }
        // The preference is set even when no track info exists yet, so the selector applies it
        // once tracks arrive.
        trackSelector.setParameters(parameters.setPreferredTextLanguage(language));
    }

    /*************************************************************************
     * Player events
     *************************************************************************/

    @Override
    public void onPlaybackStateChanged(final int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                // Only rebuffering after the first READY sends a buffer start, and only once until
                // READY sends the matching end.
                if (ready && !buffering) {
                    buffering = true;
                    Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_BUFFER, UVPEvent.EVENT_SUB_START));
                }
                break;
            case Player.STATE_READY:
                ready = true;
                // Every READY refreshes the cached position, including the first one, which also
                // sets the duration once it is known.
                updatePlaybackPosition();
                if (buffering) {
                    buffering = false;
                    Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_BUFFER, UVPEvent.EVENT_SUB_END));
                }
                break;
            case Player.STATE_ENDED:
                // Ticks stop at the end, and the final position is cached before the done call and
                // the content-end event go out.
                handler.removeCallbacks(progressRunnable);
                updatePlaybackPosition();
                // The resource is done before its content ends: an application moves on at the
                // content end of a resource that is done
                try {
                    UVPAPI.getInstance().notifyDone(playerId);
                } catch (UVPAPIException e) {
                    AviaLog.e("Exception (done): " + e.getMessage(), e);
                }
                Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_CONTENT, UVPEvent.EVENT_SUB_END));
                // The next resource of the playlist, if any
                if (UVPAPI.getInstance().getPlaylistCount(playerId) > 0) {
                    UVPAPI.getInstance().playResources(playerId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(final boolean isPlaying) {
        // Any pending tick is removed before a new one is posted, so at most one tick chain runs
        // at a time.
        handler.removeCallbacks(progressRunnable);
        if (isPlaying) {
            // The post runs a tick right away, and that tick then reschedules itself every
            // PROGRESS_INTERVAL.
            handler.post(progressRunnable);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // Only the first rendered frame of this player instance sends the first-frame event.
        if (!firstFrame) {
            firstFrame = true;
            updatePlaybackPosition();
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_FIRST_FRAME));
            // Content starts once per resource, not again when the player is rebuilt on resume
            if (ObjectStore.getInstance().get(Util.concatenate("AVIA.contentStart_", playerId)) == null) {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.contentStart_", playerId), true);
                Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_CONTENT, UVPEvent.EVENT_SUB_START));
            }
        }
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        final Exception exception;
        final int code;
        // Source errors become asset-access exceptions with code 21, renderer errors become
        // decoder exceptions with code 22, and all other errors become playback exceptions with
        // code 23; each one is reported as critical.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                exception = new PlaybackAssetAccessException(error.getMessage(), error.getSourceException());
                code = 21;
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                exception = new PlaybackDecoderException(error.getMessage(), error.getRendererException());
                code = 22;
                break;
            default:
                exception = new PlaybackException(error.getMessage(), error);
                code = 23;
                break;
        }
        // Ticks stop before the error is reported.
        handler.removeCallbacks(progressRunnable);
        PlaybackManager.getInstance().setException(playerId, "Playback Error", error.getMessage(), exception, code);
    }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
        // The caption flag is recomputed on every track change, then Quirks redoes the audio and
        // caption selection with the audio preferences, and listeners are told to check captions.
        ObjectStore.getInstance().put(Util.concatenate("AVIA.hasCaptions_", playerId), !getTrackPositions(TrackFormat.TYPE_CC).isEmpty());
        Quirks.selectAudioAndCaptionTracks(playerId, getAudioTrackPrefs());
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_CLOSED_CAPTION, UVPEvent.EVENT_SUB_CHECK));
    }

    /*************************************************************************
     * The audio MIME types in order of preference, less the premium ones when they are disabled
     * (for ads: while in an ad).
     *************************************************************************/
    private String[] getAudioTrackPrefs() {
        // Premium audio is dropped when it is disabled for all playback, or while an ad plays if
        // the quirk disables it for ads.
        final boolean noPremiumAudio = Boolean.TRUE.equals(ObjectStore.getInstance().get("AVIA.disablePremiumAudio"))
                || (UVPAPI.getInstance().isInAd(playerId) && Quirks.disableAdPremiumAudio(playerId));
        final List<String> prefs = new ArrayList<>();
        for (String codecName : Constants.AUDIO_CODEC_NAMES) {
            // Each codec name entry holds its MIME type before the first colon.
            final String mimeType = codecName.substring(0, codecName.indexOf(':'));
            boolean premium = false;
            for (String premiumMimeType : Constants.PREMIUM_AUDIO_MIMETYPES) {
                // The type counts as premium if it matches any entry of the premium list.
                premium |= premiumMimeType.equals(mimeType);
            }
            // The codec list order is kept, so the result is an order of preference.
            if (!premium || !noPremiumAudio) {
                prefs.add(mimeType);
            }
        }
        return prefs.toArray(new String[0]);
    }

    @Override
    public void onCues(final List<Cue> cues) {
        // A caption view id stored for the player is looked up from the root of the current
        // surface's view tree; with no surface, nothing is drawn.
        final Object viewId = ObjectStore.getInstance().get(Util.concatenate("AVIA.captionView_", playerId));
        if (viewId != null && surface != null) {
            final View view = surface.getRootView().findViewById((Integer) viewId);
            // The cues are drawn only when the view found is a SubtitleView.
            if (view instanceof SubtitleView) {
                ((SubtitleView) view).setCues(cues);
            }
        }
        // The cues also go out as a caption data event, whether or not a view received them.
        final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_CLOSED_CAPTION, UVPEvent.EVENT_SUB_DATA);
        final SubtitleCue subtitleCue = new SubtitleCue(cues);
        // The data is passed as a supplier that returns the wrapped cues.
        event.setData(Util.getInternalMethodKeyTag(), () -> subtitleCue);
        Util.sendEventNotification(event);
    }

    @Override
    public void onDownstreamFormatChanged(final EventTime eventTime, final MediaLoadData mediaLoadData) {
        // Audio format changes and formats without a known bitrate are skipped, so only non-audio
        // tracks report bitrate switches.
        if (mediaLoadData.trackFormat != null && mediaLoadData.trackType != C.TRACK_TYPE_AUDIO
                && mediaLoadData.trackFormat.bitrate != Format.NO_VALUE) {
            final long bitrate = mediaLoadData.trackFormat.bitrate;
            final VideoData videoData = Util.getVideoData(playerId);
            if (videoData != null) {
                // The new bitrate is stored as metadata on the player's current VideoData before
                // the event is sent.
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 401, bitrate);
            }
            final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_BITRATE_SWITCH);
            event.setData(Util.getInternalMethodKeyTag(), () -> bitrate);
            Util.sendEventNotification(event);
        }
    }

    /*************************************************************************
     * The surface a player renders on, with the inline player driving it.
     *************************************************************************/
    public static final class PlayerSurface {

        private final View view;
        /**
         * Typed as Object; startPlayer casts it to UVPInlineInterface.
         */
        private final Object uvpInlineInterface;

        public PlayerSurface(final View view, final Object uvpInlineInterface) {
            this.view = view;
            this.uvpInlineInterface = uvpInlineInterface;
        }

        public View getView() {
            return view;
        }

        public Object getUvpInlineInterface() {
            return uvpInlineInterface;
        }
    }

    /*************************************************************************
     * The data of one video resource: content location and type, flags, bitrate limits, DRM and
     * the playback metadata the player records. Setters taking a key only apply the change when
     * called with the internal method key tag.
     *************************************************************************/
    public static final class VideoData {

        /**
         * Matched by the switch in the player's constructor: DASH and HLS get their own sources,
         * and every other value is played as progressive.
         */
        public static final int CONTENT_TYPE_DASH = 0;
        public static final int CONTENT_TYPE_HLS = 1;
        public static final int CONTENT_TYPE_PROGRESSIVE = 2;

        private final long resourceId;
        /**
         * Metadata values keyed by integer id; the player writes them through setMetadata with the
         * key tag.
         */
        private final Map<Integer, Object> metadata = new HashMap<>();
        private final List<VideoAd> adList = new ArrayList<>();
        private final DRM drm = new DRM();
        private String playerId;
        private String contentUri;
        /**
         * Progressive unless a keyed setter changes it.
         */
        private int contentType = CONTENT_TYPE_PROGRESSIVE;
        private String contentId;
        private String contentExternalId;
        private String contentSourceId;
        private String seekThumbnailUri;
        private String name = "";
        private String title = "";
        /**
         * Starts as true; only the keyed setter can change it.
         */
        private boolean autoPlay = true;
        private boolean live;
        private boolean adFlag;
        private boolean vr360Flag;
        private boolean localAssetFlag;
        private boolean offlinePlayback;
        private boolean onlineDrmKeys;
        private boolean configLoaded;
        private long maxBitrate;
        private long minBitrate;
        private long startBitrate;

        public VideoData(final long resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Compares the key to the internal method key tag; a null key throws NullPointerException,
         * because equals is called on the key.
         */
        private static boolean isKey(final String key) {
            return key.equals(Util.getInternalMethodKeyTag());
        }

        public long getResourceId() {
            return resourceId;
        }

        public String getPlayerId() {
            return playerId;
        }

        /**
         * The value is ignored unless the key matches; the same check guards every keyed setter in
         * this class and in DRM.
         */
        public void setPlayerId(final String key, final String playerId) {
            if (isKey(key)) {
                this.playerId = playerId;
            }
        }

        public String getContentUri() {
            return contentUri;
        }

        public void setContentUri(final String key, final String contentUri) {
            if (isKey(key)) {
                this.contentUri = contentUri;
            }
        }

        /** @return 0 DASH, 1 HLS, 2 progressive. */
        public int getContentType() {
            return contentType;
        }

        public void setContentType(final String key, final int contentType) {
            if (isKey(key)) {
                this.contentType = contentType;
            }
        }

        public String getContentId() {
            return contentId;
        }

        public void setContentId(final String key, final String contentId) {
            if (isKey(key)) {
                this.contentId = contentId;
            }
        }

        public String getContentExternalId() {
            return contentExternalId;
        }

        public void setContentExternalId(final String key, final String contentExternalId) {
            if (isKey(key)) {
                this.contentExternalId = contentExternalId;
            }
        }

        public String getContentSourceId() {
            return contentSourceId;
        }

        public void setContentSourceId(final String key, final String contentSourceId) {
            if (isKey(key)) {
                this.contentSourceId = contentSourceId;
            }
        }

        public String getSeekThumbnailUri() {
            return seekThumbnailUri;
        }

        public void setSeekThumbnailUri(final String key, final String seekThumbnailUri) {
            if (isKey(key)) {
                this.seekThumbnailUri = seekThumbnailUri;
            }
        }

        public String getName() {
            return name;
        }

        /**
         * Setters without a key, like this one, apply their value unconditionally.
         */
        public void setName(final String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public boolean isAutoPlay() {
            return autoPlay;
        }

        public void setAutoPlay(final String key, final boolean autoPlay) {
            if (isKey(key)) {
                this.autoPlay = autoPlay;
            }
        }

        public boolean getLiveFlag() {
            // Passed to UVPLoadControl when the player is built.
            return live;
        }

        public void setLive(final String key, final boolean live) {
            if (isKey(key)) {
                this.live = live;
            }
        }

        public boolean getAdFlag() {
            return adFlag;
        }

        public void setAdFlag(final String key, final boolean adFlag) {
            if (isKey(key)) {
                this.adFlag = adFlag;
            }
        }

        public boolean isVR360() {
            return vr360Flag;
        }

        public void setVR360Flag(final String key, final boolean vr360Flag) {
            if (isKey(key)) {
                this.vr360Flag = vr360Flag;
            }
        }

        public boolean isLocalAsset() {
            return localAssetFlag;
        }

        public void setLocalAssetFlag(final boolean localAssetFlag) {
            this.localAssetFlag = localAssetFlag;
        }

        public boolean isOfflinePlayback() {
            // Passed to UVPBandwidthMeter when the player is built.
            return offlinePlayback;
        }

        public void setOfflinePlayback(final String key, final boolean offlinePlayback) {
            if (isKey(key)) {
                this.offlinePlayback = offlinePlayback;
            }
        }

        public boolean isOnlineDrmKeys() {
            return onlineDrmKeys;
        }

        public void setOnlineDrmKeys(final String key, final boolean onlineDrmKeys) {
            if (isKey(key)) {
                this.onlineDrmKeys = onlineDrmKeys;
            }
        }

        public boolean isConfigLoaded() {
            return configLoaded;
        }

        public void setConfigLoaded(final String key, final boolean configLoaded) {
            if (isKey(key)) {
                this.configLoaded = configLoaded;
            }
        }

        public long getMaxBitrate() {
            return maxBitrate;
        }

        public void setMaxBitrate(final long maxBitrate) {
            this.maxBitrate = maxBitrate;
        }

        public long getMinBitrate() {
            return minBitrate;
        }

        public void setMinBitrate(final long minBitrate) {
            this.minBitrate = minBitrate;
        }

        public long getStartBitrate() {
            return startBitrate;
        }

        public void setStartBitrate(final long startBitrate) {
            this.startBitrate = startBitrate;
        }

        /**
         * The list itself is returned, so callers add ads to it directly.
         */
        public List<VideoAd> getAdList() {
            return adList;
        }

        public Object getMetadata(final int metadataId) {
            return metadata.get(metadataId);
        }

        public void setMetadata(final String key, final int metadataId, final Object value) {
            if (isKey(key)) {
                // A later value for the same id replaces the earlier one.
                metadata.put(metadataId, value);
            }
        }

        public DRM getDrm() {
            return drm;
        }

        /*********************************************************************
         * DRM settings of the video: type (0 standard, 1 Widevine, 2 PlayReady, 3 ClearKey),
         * license URL, license request parameters and headers.
         *********************************************************************/
        public static final class DRM {

            /**
             * Starts at 0; any type other than Widevine, PlayReady or ClearKey gives
             * DRM_UNSUPPORTED in getDrmSessionManager.
             */
            private int type;
            private String uri;
            private final Map<String, String> drmParameters = new HashMap<>();
            private final Map<String, String> drmHeaders = new HashMap<>();

            public int getType() {
                return type;
            }

            public void setType(final String key, final int type) {
                if (isKey(key)) {
                    this.type = type;
                }
            }

            public String getUri() {
                return uri;
            }

            public void setUri(final String key, final String uri) {
                if (isKey(key)) {
                    this.uri = uri;
                }
            }

            public Map<String, String> getDrmParameters() {
                return drmParameters;
            }

            public void addDRMParameter(final String name, final String value) {
                // Not keyed, so any caller can add parameters; a repeated name replaces the
                // earlier value.
                drmParameters.put(name, value);
            }

            public Map<String, String> getDrmHeaders() {
                // The map itself is returned; each entry becomes a key request property on the
                // license callback.
                return drmHeaders;
            }

            public void addDRMHeader(final String name, final String value) {
                drmHeaders.put(name, value);
            }
        }
    }
}
