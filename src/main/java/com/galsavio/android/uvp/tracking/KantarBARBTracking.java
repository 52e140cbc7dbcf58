/*
 * Reports content playback to a SpringStreams sensor from the player's tracking events. An INIT
 * event rebuilds the three parameter maps and runs them through the player's tracking
 * configuration, then creates one sensor held in a static field and shared by every instance. A
 * content-start event or start() opens a Stream through sensor.track with a UVPStreamAdapter,
 * which the sensor reads for position, duration and view size. DONE or stop() ends the stream, and
 * unload() ends the stream and releases the sensor. Changes to the sensor and the stream
 * synchronize on the class lock because the sensor is static.
 */
package com.galsavio.android.uvp.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.track.dao.TrackerInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;

import de.ixravan.mobile.SpringStreams;
import de.ixravan.mobile.Stream;
import de.ixravan.mobile.StreamAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KantarBARBTracking implements TrackerInterface {
    private static final String MODULE_NAME = "KantarBARB";
    private static final String CONFIG_SITE_NAME = "accountInfo.sn";
    private static final String CONFIG_APP_NAME = "accountInfo.app";
    private static final String CONFIG_STREAM = "mediaInfo.stream";
    private static final String CONFIG_DUR = "mediaInfo.dur";
    private static final String CONFIG_CONTENT_ID = "mediaInfo.cq";
    private static final String CONFIG_PLAYER_NAME = "playerInfo.pl";
    private static final String CONFIG_PLAYER_VERSION = "playerInfo.plv";
    private static final String STREAM = "stream";
    private static final String CONTENT_ID = "cq";
    /**
     * Static, so one sensor serves every player instance in the process. It is set only in
     * createSensor and cleared only in unloadSensor, both under the class lock.
     */
    private static SpringStreams sensor = null;
    /**
     * These three maps are cleared and refilled on each INIT. processTrackingConfiguration turns
     * them into the values that later getTrackingConfigurationValue calls read.
     */
    private final Map<String,Object> dataMap = new HashMap<>();
    private final Map<String,Object> configMap = new HashMap<>();
    private final Map<String,Object> contextMap = new HashMap<>();
    /**
     * Non-null while a stream is being tracked, and also the "already started" check in
     * startTracking.
     */
    private Stream stream;
    private String playerId;
    private Context appContext;

    @Override
    public void initialize(String playerId, Context context) {
        this.playerId = playerId;
        // The application context outlives any single activity, so it can be kept for the sensor
        // and for getAppName.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean send(UVPEvent event, Map<String, Object> params) {
        int type = event.getType();
        int subType = event.getSubType();

        if (type == UVPEvent.EVENT_INIT) {
            final UVPAPI uvpAPI = UVPAPI.getInstance();
            // Clearing first keeps values from a previous item out of the new configuration.
            this.contextMap.clear();
            this.configMap.clear();
            this.dataMap.clear();
            TrackingInitializer.initParamMaps(this.playerId, params, this.configMap, this.contextMap, this.dataMap);
            // This must run before createSensor, because the sensor's site and app names come from
            // the configuration processed here.
            uvpAPI.processTrackingConfiguration(this.playerId, MODULE_NAME, contextMap, configMap, dataMap);

            // If an earlier instance already created the sensor, only a warning is logged and that
            // sensor, with its original names, is kept.
            createSensor();
        } else if(type == UVPEvent.EVENT_CONTENT && subType == UVPEvent.EVENT_SUB_START) {
            // Only the START subtype of content events opens a stream; other content subtypes are
            // ignored.
            startTracking();
        } else if(type == UVPEvent.EVENT_DONE) {
            stopTracking();
        }
        // Returns true for every event, handled or not.
        return true;
    }

    @Override
    public List<Integer> getEventSubscriptions() {
        return Arrays.asList(
            UVPEvent.EVENT_INIT,
            UVPEvent.EVENT_CONTENT,
            UVPEvent.EVENT_DONE
        );
    }

    @Override
    public boolean runInMainThread() {
        return false;
    }

    @Override
    public void start() {
        startTracking();
    }

    @Override
    public void stop() {
        stopTracking();
    }

    @Override
    public void unload() {
        unloadSensor();
    }

    private void createSensor() {
        synchronized (KantarBARBTracking.class) {
            if (sensor != null) {
                AviaLog.w("sensor already created!");
                return;
            }
            UVPAPI internal = UVPAPI.getInstance();
            // The site name has no real default; the app name falls back to the application label
            // from getAppName.
            sensor = SpringStreams.getInstance(
                    (String) internal.getTrackingConfigurationValue(playerId,
                            MODULE_NAME, CONFIG_SITE_NAME, "").getValue(),
                    (String) internal.getTrackingConfigurationValue(playerId,
                            MODULE_NAME, CONFIG_APP_NAME, getAppName()).getValue(), appContext);
            // The sensor's debug output follows the player's debug mode.
            sensor.setDebug(internal.isDebugMode());
        }
    }

    private void startTracking() {
        synchronized (KantarBARBTracking.class) {
            // With no sensor (before any INIT, or after unload) starting is a silent no-op.
            if (sensor == null) {
                return;
            }

            if (stream != null) {
                AviaLog.w("tracking already started!");
                return;
            }

            UVPAPI internal = UVPAPI.getInstance();

            String playerName = (String) internal.getTrackingConfigurationValue(playerId,
                    MODULE_NAME, CONFIG_PLAYER_NAME, "AVIA_Player").getValue();
            String playerVersion = (String) internal.getTrackingConfigurationValue(playerId,
                    MODULE_NAME, CONFIG_PLAYER_VERSION, UVPAPI.getVersion()).getValue();

            // No default is passed for the stream name or the content id, so whatever the
            // configuration holds, possibly null, goes into the stream data.
            String streamName = (String) internal.getTrackingConfigurationValue(playerId, MODULE_NAME, CONFIG_STREAM).getValue();
            String contentId = (String) internal.getTrackingConfigurationValue(playerId, MODULE_NAME, CONFIG_CONTENT_ID).getValue();

            StreamAdapter streamAdapter = new UVPStreamAdapter(playerId, playerName, playerVersion);

            Map<String, Object> streamData = new HashMap<>();
            streamData.put(STREAM, streamName);
            streamData.put(CONTENT_ID, contentId);

            // The sensor keeps the adapter and queries it for playback state while the stream
            // runs.
            this.stream = sensor.track(streamAdapter, streamData);
        }
    }

    private void stopTracking() {
        synchronized (KantarBARBTracking.class) {
            if (stream != null) {
                // Nulling the stream after stopping it lets a later startTracking open a new one.
                stream.stop();
                stream = null;
            }
        }
    }

    private void unloadSensor() {
        synchronized (KantarBARBTracking.class) {
            // The stream is stopped before the sensor is unloaded. The nested synchronized block
            // takes the same class lock again, which Java allows.
            stopTracking();
            if (sensor != null) {
                sensor.unload();
                sensor = null;
            }
        }
    }

    private String getAppName() {
        PackageManager packageManager = appContext.getPackageManager();
        return (String) packageManager.getApplicationLabel(appContext.getApplicationInfo());
    }

    /**
     * Gives the sensor live player state on demand. Each getter looks the player up by playerId
     * through UVPAPI instead of caching values.
     */
    public static class UVPStreamAdapter implements StreamAdapter {
        private final String playerId;
        private final String playerName;
        private final String playerVersion;

        public UVPStreamAdapter(String playerId, String playerName, String playerVersion) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.playerVersion = playerVersion;
        }

        @Override
        public Meta getMeta() {
            return new Meta() {
                @Override
                public String getPlayerName() {
                    return playerName;
                }

                @Override
                public String getPlayerVersion() {
                    return playerVersion;
                }

                @Override
                public int getScreenWidth() {
                    // Screen size comes from the system display metrics, not from the video view.
                    return Resources.getSystem().getDisplayMetrics().widthPixels;
                }

                @Override
                public int getScreenHeight() {
                    return Resources.getSystem().getDisplayMetrics().heightPixels;
                }
            };
        }

        @Override
        public int getPosition() {
            // Milliseconds become rounded seconds: 12,499 ms gives 12.499 and rounds to 12, while
            // 12,500 ms rounds to 13.
            return (int) Math.round(UVPAPI.getInstance().getContentPosition(playerId) / 1000.0);
        }

        @Override
        public int getDuration() {
            UVPAPI internal = UVPAPI.getInstance();
            int duration = 0;
            // Live streams always report a duration of 0.
            if(!internal.isLive(playerId)){
                Object configuredDuration = internal.getTrackingConfigurationValue(playerId, MODULE_NAME, CONFIG_DUR, null).getValue();
                try {
                    // A configured duration is taken as given; a missing one ("null") falls back too.
                    duration = Integer.parseInt(String.valueOf(configuredDuration));
                } catch( NumberFormatException e) {
                    // fall back to the player's content duration
                    try{
                        // The player's duration is cast to int and then divided by 1000 in integer
                        // arithmetic, so 90,900 ms becomes 90. If getContentDuration throws, the
                        // result stays 0.
                        duration = (int)internal.getContentDuration(playerId) / 1000;
                    } catch (UVPAPIException e2) {
                        // do nothing
                    }
                }
            }
            return duration;
        }

        @Override
        public int getWidth() {
            View videoView = UVPAPI.getInstance().getVideoView(playerId);
            // Returns 0 when the player has no video view.
            return videoView != null ? videoView.getWidth() : 0;
        }

        @Override
        public int getHeight() {
            View videoView = UVPAPI.getInstance().getVideoView(playerId);
            return videoView != null ? videoView.getHeight() : 0;
        }

        @Override
        public boolean isCasting() {
            return UVPAPI.getInstance().isCasting(playerId);
        }
    }
}
