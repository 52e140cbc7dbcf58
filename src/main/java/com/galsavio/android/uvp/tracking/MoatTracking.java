/*
 * Sends ad playback events for one player to a Moat ReactiveVideoTracker. INIT resets the
 * parameter maps, seeds the slicer values, processes the tracking configuration and reads whether
 * the tracker should run on the main thread. An ad start stores ad metadata. It then posts to the
 * video view's main looper to create a new tracker, build its id map (preferring the first GDFP
 * wrapper's ids), attach it to the view and dispatch START. Play, pause, quartile, midpoint and
 * destroy events dispatch a position-stamped event only while playback is still in an ad, and ad
 * end dispatches COMPLETE and stops tracking. DONE clears the maps, and stop() disables the
 * tracker and stops it.
 */
package com.galsavio.android.uvp.tracking;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.PlaybackPosition;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.track.dao.TrackerInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.moat.analytics.mobile.cbs.MoatAdEvent;
import com.moat.analytics.mobile.cbs.MoatAdEventType;
import com.moat.analytics.mobile.cbs.MoatFactory;
import com.moat.analytics.mobile.cbs.ReactiveVideoTracker;
import com.moat.analytics.mobile.cbs.ReactiveVideoTrackerPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoatTracking implements TrackerInterface {
    private static final String MODULE_NAME = "Moat";
    private final Map<String, Object> dataMap = new HashMap<>();
    private final Map<String, Object> configMap = new HashMap<>();
    private final Map<String, Object> contextMap = new HashMap<>();
    /**
     * Set true by INIT and start() and false by stop(). Together with doneReceived it gates send.
     */
    private boolean enabled;
    /**
     * Set by processDone and reset by INIT and start(), so a repeated DONE is handled only once.
     */
    private boolean doneReceived = false;
    private String playerId;
    private ReactiveVideoTracker videoTracker;
    /**
     * Saved when the ad starts and used as the position of the COMPLETE event, because the end
     * handler does not read the playback position.
     */
    private int adDuration;
    /**
     * Read from the configuration at INIT and returned by runInMainThread, so it stays false until
     * the first INIT.
     */
    private boolean mainThreadFlag = false;

    @Override
    public void initialize(String id, Context context) {
        playerId = id;
    }

    @Override
    public boolean send(UVPEvent event, Map<String, Object> data) {
        // Events, INIT included, are skipped only when the tracker is both stopped and past DONE.
        // A stopped tracker that has not yet seen DONE keeps handling events.
        if (!enabled && doneReceived) return true;

        // All later parameter lookups, such as the slicers at INIT, use this remapped map instead
        // of the raw data.
        Map<String, Object> params = TrackingInitializer.remapParameterNames(data);
        // Ticker events are kept out of the debug log.
        if (event.getType() != UVPEvent.EVENT_TICKER)
            AviaLog.d("Tracking for Event (Moat): " + event);

        // The snapshot is taken when the event arrives; the play and pause handlers use its ad
        // flag to decide whether to post anything.
        final VideoPlayer.VideoData videoData = event.getSnapshot();

        try {
            int type = event.getType();
            final int subType = event.getSubType();
            switch (type) {
                case UVPEvent.EVENT_INIT:
                    final UVPAPI uvpAPI = UVPAPI.getInstance();
                    if (uvpAPI.isTrackerDebugEnabled(MODULE_NAME))
                        AviaLog.d("Enabling Debug for 'Moat'");
                    contextMap.clear();
                    configMap.clear();
                    dataMap.clear();

                    enabled = true;
                    doneReceived = false;

                    // Missing slicers are stored as "NA". Both are seeded before initParamMaps and
                    // the configuration processing run.
                    dataMap.put("slicer1", params.get("mediaSlicer1") == null ? "NA" : params.get("mediaSlicer1"));
                    dataMap.put("slicer2", params.get("mediaSlicer2") != null ? params.get("mediaSlicer2") : "NA");

                    TrackingInitializer.initParamMaps(event.getPlayerId(), params, configMap, contextMap, dataMap);
                    uvpAPI.processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap, configMap, dataMap);

                    // The flag read here decides runInMainThread for all later events.
                    mainThreadFlag = TrackingInitializer.getFieldFlag(event.getPlayerId(), MODULE_NAME, "trackerCommands.runInMainThread");
                    break;
                case UVPEvent.EVENT_DONE:
                    // A repeated DONE is ignored until INIT or start() clears doneReceived.
                    if (!doneReceived)
                        processDone();
                    break;
                case UVPEvent.EVENT_USER:
                    View vView = UVPAPI.getInstance().getVideoView(event.getPlayerId());
                    if (vView != null) {
                        // Tracker calls are posted to the main looper of the view's context. The
                        // ad position is read inside each runnable, so it reflects the moment the
                        // runnable runs, not the moment the event arrived.
                        Handler mainThreadHandler = new Handler(vView.getContext().getMainLooper());
                        switch (subType) {
                            case UVPEvent.EVENT_SUB_PLAY:
                                // The snapshot's ad flag decides whether to post; isInAd is
                                // checked again when the runnable runs.
                                if (videoData.getAdFlag() && videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                        if (pos != null && pos.isInAd()) {
                                            videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, (int) pos.getAdPosition()));
                                        }
                                    });
                                }
                                break;
                            case UVPEvent.EVENT_SUB_PAUSE:
                                if (videoData.getAdFlag() && videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                        if (pos != null && pos.isInAd()) {
                                            videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, (int) pos.getAdPosition()));
                                        }
                                    });
                                }
                                break;
                        }
                    }
                    break;
                case UVPEvent.EVENT_DESTROY:
                    View stopView = UVPAPI.getInstance().getVideoView(event.getPlayerId());
                    // Destroy dispatches STOPPED only while in an ad. The tracker itself is
                    // neither stopped nor cleared here.
                    if (stopView != null && videoTracker != null) {
                        Handler mainThreadHandler = new Handler(stopView.getContext().getMainLooper());
                        mainThreadHandler.post(() -> {
                            PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                            if (pos != null && pos.isInAd()) {
                                videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, (int) pos.getAdPosition()));
                            }
                        });
                    }
                    break;
                case UVPEvent.EVENT_AD:
                    View videoView = UVPAPI.getInstance().getVideoView(event.getPlayerId());
                    if (videoView != null) {
                        Handler mainThreadHandler = new Handler(videoView.getContext().getMainLooper());
                        switch (subType) {
                            case UVPEvent.EVENT_SUB_START:
                                VideoAd vAd = UVPAPI.getInstance().getCurrentAd(event.getPlayerId());
                                if (vAd != null) {
                                    // Pod types other than pre, mid and post leave the position
                                    // empty.
                                    String adPosition = "";
                                    switch (vAd.getAdPodType()) {
                                        case VideoAd.AD_POD_TYPE_PRE:
                                            adPosition = "PRE";
                                            break;
                                        case VideoAd.AD_POD_TYPE_MID:
                                            adPosition = "MID";
                                            break;
                                        case VideoAd.AD_POD_TYPE_POST:
                                            adPosition = "POST";
                                            break;
                                    }
                                    TrackingInitializer.setAdMetadata(event.getPlayerId(), adPosition, null, contextMap, configMap, dataMap, vAd);
                                }
                                // Marking the data as an ad and reprocessing makes the ad values
                                // available to the configuration lookups in the runnable below.
                                dataMap.put("isAd", true);
                                UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap, configMap, dataMap);
                                mainThreadHandler.post(() -> {
                                    try {
                                        // A new tracker replaces the field on every ad start. The
                                        // plugin is given the player version in lower case.
                                        videoTracker = MoatFactory.create().createCustomTracker(new ReactiveVideoTrackerPlugin(UVPAPI.getVersion().toLowerCase()));
                                        HashMap<String, String> adIds = new HashMap<>();
                                        // The slicer ids come from the processed configuration
                                        // with a null default, so either entry may be null.
                                        adIds.put("slicer1", (String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "sessionInfo.slicer1", null).getValue());
                                        adIds.put("slicer2", (String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "sessionInfo.slicer2", null).getValue());
                                        if (vAd != null) {
                                            String adId;
                                            String adCreativeId;
                                            adId = vAd.getAdId();
                                            adCreativeId = vAd.getCreativeId();

                                            String[] wrapperSystems = vAd.getAdWrapperSystems();
                                            String[] wrapperIds = vAd.getAdWrapperIds();
                                            String[] wrapperCreativeIds = vAd.getAdWrapperCreativeIds();

                                            // prefer the ids of the first GDFP wrapper, if it has any
                                            if (wrapperSystems != null && wrapperSystems.length > 0) {
                                                // The counter is the shared index into the parallel
                                                // wrapper arrays. For example, with systems
                                                // ["X","GDFP"] and ids ["a","b"], the match is at
                                                // index 1 and adId becomes "b". An empty or
                                                // out-of-range entry keeps the ad's own id, and the
                                                // loop stops at the first GDFP wrapper even if its
                                                // ids are empty.
                                                int counter = 0;
                                                for (String wrapperSystem : wrapperSystems) {
                                                    if (wrapperSystem.equals("GDFP")) {
                                                        if (wrapperIds.length > counter) {
                                                            String thisId = wrapperIds[counter];
                                                            if (!TextUtils.isEmpty(thisId))
                                                                adId = thisId;
                                                        }
                                                        if (wrapperCreativeIds.length > counter) {
                                                            String thisCreative = wrapperCreativeIds[counter];
                                                            if (!TextUtils.isEmpty(thisCreative))
                                                                adCreativeId = thisCreative;
                                                        }
                                                        break;
                                                    }
                                                    counter++;
                                                }
                                            }

                                            // The chosen ids are stored and the configuration is
                                            // reprocessed, so the adInfo.media.ad.id and
                                            // creativeId lookups below return them.
                                            dataMap.put("adId", adId);
                                            dataMap.put("adCreativeId", adCreativeId);
                                            UVPAPI.getInstance().processTrackingConfiguration(event.getPlayerId(), MODULE_NAME, contextMap, configMap, dataMap);

                                            adIds.put("level3", (String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "adInfo.media.ad.id", null).getValue());
                                            adIds.put("level4", (String) UVPAPI.getInstance().getTrackingConfigurationValue(event.getPlayerId(), MODULE_NAME, "adInfo.media.ad.creativeId", null).getValue());
                                            // Attaches the tracker to the video view with the ad's
                                            // duration cast to int. The same value is saved as
                                            // adDuration for the COMPLETE event.
                                            videoTracker.trackVideoAd(adIds, (int) vAd.getDuration(), videoView);
                                            adDuration = (int) vAd.getDuration();

                                            // START is sent only if playback is still in an ad
                                            // when this runnable executes.
                                            PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                            if (pos != null && pos.isInAd()) {
                                                videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_START, (int) pos.getAdPosition()));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // The runnable runs later on the main thread, so its
                                        // exceptions cannot reach the outer catch in send and are
                                        // only logged here.
                                        AviaLog.e(e);
                                    }
                                });
                                break;
                            case UVPEvent.EVENT_SUB_END:
                                if (videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        // COMPLETE uses the duration saved at ad start as its
                                        // position, in whatever unit vAd.getDuration returns.
                                        // Tracking is then stopped, but the field keeps the old
                                        // tracker until the next ad start.
                                        videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, Integer.valueOf(adDuration)));
                                        videoTracker.stopTracking();
                                    });
                                }
                                break;
                            case UVPEvent.EVENT_SUB_AD_FIRST_QUARTILE:
                                if (videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                        if (pos != null && pos.isInAd()) {
                                            videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, (int) pos.getAdPosition()));
                                        }
                                    });
                                }
                                break;
                            case UVPEvent.EVENT_SUB_AD_MIDPOINT:
                                if (videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                        if (pos != null && pos.isInAd()) {
                                            videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, (int) pos.getAdPosition()));
                                        }
                                    });
                                }
                                break;
                            case UVPEvent.EVENT_SUB_AD_THIRD_QUARTILE:
                                if (videoTracker != null) {
                                    mainThreadHandler.post(() -> {
                                        PlaybackPosition pos = UVPAPI.getInstance().getPlaybackPosition(event.getPlayerId());
                                        if (pos != null && pos.isInAd()) {
                                            videoTracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, (int) pos.getAdPosition()));
                                        }
                                    });
                                }
                                break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Only exceptions thrown while send runs make it return false; failures inside posted
            // runnables are logged where they happen.
            AviaLog.e(e);
            return false;
        }

        return true;
    }

    @Override
    public List<Integer> getEventSubscriptions() {
        // Event types in this list that have no case in send's switch pass through it with no
        // action and return true.
        return Arrays.asList(
                UVPEvent.EVENT_INIT,
                UVPEvent.EVENT_AD,
                UVPEvent.EVENT_CONTENT,
                UVPEvent.EVENT_DONE,
                UVPEvent.EVENT_DESTROY,
                UVPEvent.EVENT_ERROR,
                UVPEvent.EVENT_LOAD,
                UVPEvent.EVENT_USER,
                UVPEvent.EVENT_BASE_PLAYER,
                UVPEvent.EVENT_BITRATE_SWITCH,
                UVPEvent.EVENT_PROGRESS,
                UVPEvent.EVENT_APP_TRACKING);
    }

    @Override
    public boolean runInMainThread() {
        return mainThreadFlag;
    }

    @Override
    public void start() {
        // Clearing doneReceived as well as setting enabled reopens send after a DONE.
        enabled = true;
        doneReceived = false;
    }

    @Override
    public void stop() {
        // Disabling alone does not block events: send still handles them until a DONE arrives. The
        // tracker is stopped on the main thread only when a video view exists.
        enabled = false;
        View vView = UVPAPI.getInstance().getVideoView(playerId);
        if (vView != null) {
            Handler mainThreadHandler = new Handler(vView.getContext().getMainLooper());
            if (videoTracker != null)
                mainThreadHandler.post(() -> videoTracker.stopTracking());
        }
    }

    @Override
    public void unload() {

    }

    /**
     * Marks DONE and clears the maps, leaving enabled as it is. After a stop, the combination of
     * both flags makes send skip every event.
     */
    private void processDone() {
        doneReceived = true;
        contextMap.clear();
        configMap.clear();
        dataMap.clear();
    }

}
