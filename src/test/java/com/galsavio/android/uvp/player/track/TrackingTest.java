/*
 * Drives tracking configuration and trackers through the UVPAPI singleton under Robolectric, with
 * a local BackendServer started before each test and stopped after the API is unloaded.
 * Configurations come either as a URL on that server or as inline JSON, XML or plain text, each
 * bound to a player id of its own. processTrackingConfiguration evaluates a module's values from
 * the metadata and data maps, and getTrackingConfigurationValue reads them back. waitFor steps the
 * main looper until an asynchronous result arrives. The playback test then checks the lines that
 * the tracker classes append to their static RECORDED lists.
 */
package com.galsavio.android.uvp.player.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.common.logging.AviaLogger;
import com.galsavio.android.uvp.player.config.ConfigManager;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.CustomResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.tracking.KantarBARBTracking;
import com.moat.analytics.mobile.cbs.ReactiveVideoTracker;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;
import com.renvivex.etlive.AppHarness;

import de.ixravan.mobile.SpringStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingTest {

    private static final String ID = "androidPlayer";

    private final UVPAPI api = UVPAPI.getInstance();
    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test. Its url() is the base of the configuration and media
        // addresses used below.
        server = new BackendServer(0).start();
    }

    @After
    public void tearDown() {
        api.unload(null);
        server.stop();
    }

    @Test
    public void loadsTheTealiumConfigurationFromItsUrlAndEvaluatesIt() throws Exception {
        // A one-element array lets the lambda set the flag. The |= keeps it true once a
        // configurations-ready event has come, whatever events follow.
        final boolean[] ready = new boolean[1];
        final EventHandlerInterface handler = event -> ready[0] |= event.getType() == UVPEvent.EVENT_CONFIGURATIONS && event.getSubType() == UVPEvent.EVENT_SUB_READY;
        api.subscribeToEvents(handler);
        // As SubApplication: asynchronously, for all players
        api.loadTrackingConfiguration(server.url() + "/utag/etlive/prod/utag.js", context, true, null);
        waitFor(() -> ready[0]);
        // The handler is removed once it has served, so later events don't reach it.
        api.unSubscribeFromEvents(handler);

        final Map<String, Object> data = new HashMap<>();
        // Only mediaId is given. The served configuration turns it into the stream value
        // "od/seg-7" read back below.
        data.put("mediaId", "seg-7");
        api.processTrackingConfiguration("p1", "KantarBARB", new HashMap<>(), new HashMap<>(), data);
        assertEquals("etlive-barb", api.getTrackingConfigurationValue("p1", "KantarBARB", "accountInfo.sn").getValue());
        assertEquals("od/seg-7", api.getTrackingConfigurationValue("p1", "KantarBARB", "mediaInfo.stream").getValue());
        // The module has no such key, so the default passed as the last argument comes back.
        assertEquals("none", api.getTrackingConfigurationValue("p1", "KantarBARB", "mediaInfo.missing", "none").getValue());
    }

    @Test
    public void aDisabledModuleGetsNoTracker() {
        // Inline JSON keyed by module name, in which Moat has enabled set to false.
        api.loadTrackingConfiguration("{\"Mux\":{\"enabled\":true,\"params\":{}},\"Moat\":{\"enabled\":false,\"params\":{}},"
                + "\"KantarBARB\":{\"enabled\":true,\"params\":{}}}", context, false, "p2");
        api.initializeTrackers("p2", context, new HashMap<>());
        // initializeTrackers keeps its trackers in ObjectStore under "AVIA.trackingClassMap_" plus
        // the player id.
        final Map<?, ?> trackers = (Map<?, ?>) ObjectStore.getInstance().get("AVIA.trackingClassMap_p2");
        // Sorting the keys in a TreeSet makes the comparison independent of the map's order. Moat
        // is absent because it was disabled.
        assertEquals("[KantarBARB, Mux]", new TreeSet<>(trackers.keySet()).toString());
    }

    @Test
    public void aConfigurationLoadedTwiceListsEachModuleOnce() throws Exception {
        // The same kind of module arrives in three formats: JSON with a modules array, XML, and
        // JSON keyed by module name. Each format has its own player id and category.
        final String legacy = "{\"modules\":[{\"name\":\"Mux\",\"category\":\"c4\",\"enabled\":\"true\",\"params\":[]}]}";
        final String xml = "<modules><module name=\"Mux\" category=\"c47\" enabled=\"yes\"><params/></module></modules>";
        // the first module's params are empty: the next one is loaded all the same
        final String byName = "{\"Mux\":{\"category\":\"c34\",\"enabled\":\"true\",\"params\":{}},"
                + "\"Moat\":{\"category\":\"c34\",\"enabled\":\"true\",\"params\":{\"slicer1\":\"etlive\"}}}";
        // Each configuration is loaded twice, and the counts below show that the second load adds
        // no copies.
        for (int i = 0; i < 2; i++) {
            api.loadTrackingConfiguration(legacy, context, false, "p4");
            api.loadTrackingConfiguration(xml, context, false, "p47");
            ConfigManager.getInstance().loadJSON("p34", byName);
        }
        assertEquals(1, ConfigManager.getInstance().getModulesByCategory("p4", "c4").size());
        assertEquals(1, ConfigManager.getInstance().getModulesByCategory("p47", "c47").size());
        // p34 lists two modules, Mux and Moat, even though Mux has empty params.
        assertEquals(2, ConfigManager.getInstance().getModulesByCategory("p34", "c34").size());
    }

    @Test
    public void numberAndBooleanValuesAreReadAsConfigured() {
        // dataType declares n and b as int and boolean. d has no declared type, big is beyond int
        // range, and dur takes a variable that the empty data map leaves unset.
        api.loadTrackingConfiguration("{\"KantarBARB\":{\"params\":{\"dataType\":{\"n\":\"int\",\"b\":\"boolean\",\"dur\":\"int\"},"
                + "\"n\":5,\"b\":true,\"d\":2.5,\"big\":5000000000,\"mediaInfo\":{\"dur\":\"{data.mediaDuration}\"}}}}", context, false, "p38");
        api.processTrackingConfiguration("p38", "KantarBARB", new HashMap<>(), new HashMap<>(), new HashMap<>());
        // assertEquals with Object arguments also compares boxed types, so n must come back as
        // Integer 5, not Long.
        assertEquals(5, api.getTrackingConfigurationValue("p38", "KantarBARB", "n").getValue());
        assertEquals(true, api.getTrackingConfigurationValue("p38", "KantarBARB", "b").getValue());
        // d comes back as the Double 2.5 and big as the Long 5000000000, each without a dataType
        // entry.
        assertEquals(2.5, api.getTrackingConfigurationValue("p38", "KantarBARB", "d").getValue());
        assertEquals(5000000000L, api.getTrackingConfigurationValue("p38", "KantarBARB", "big").getValue());
        // no duration in the data: Kantar falls back to the player's (no player: 0)
        assertEquals(0, new KantarBARBTracking.UVPStreamAdapter("p38", "UVP", "1").getDuration());
    }

    @Test
    public void anUnreadableConfigurationIsLoggedAsAnError() {
        final List<String> errors = new ArrayList<>();
        // Collects only messages at ERROR priority and ignores the tag and the throwable.
        final AviaLogger logger = new AviaLogger() {
            @Override
            public void log(final int priority, final String tag, final String message, final Throwable tr) {
                if (priority == Log.ERROR) {
                    errors.add(message);
                }
            }
        };
        // The logger is added only for the one load and removed right after, so it sees that
        // load's errors alone.
        AviaLog.add(logger);
        api.loadTrackingConfiguration("not a configuration", context, false, "p33");
        AviaLog.remove(logger);
        // The first error names the player id, and the failure message prints every collected
        // error.
        assertTrue(errors.toString(), errors.get(0).startsWith("Tracking configuration not loaded for player p33"));
    }

    @Test
    public void aPlaybackFeedsEachTrackerASessionWithConfiguredAndAppValues() throws Exception {
        // The RECORDED lists are static and keep lines from earlier tests, so they are emptied
        // before this playback.
        MuxStatsExoPlayer.RECORDED.clear();
        ReactiveVideoTracker.RECORDED.clear();
        SpringStreams.RECORDED.clear();
        // Adds the decoder for the served test stream before any player is created.
        AppHarness.addTestStreamDecoder();
        // Unlike the first test, the third argument here is false, and no ready event is awaited
        // before the trackers are initialized.
        api.loadTrackingConfiguration(server.url() + "/utag/etlive/prod/utag.js", context, false, null);
        final boolean[] done = new boolean[1];
        final EventHandlerInterface handler = event -> done[0] |= event.getType() == UVPEvent.EVENT_DONE;
        // As HomeFragment: trackers initialized with the home metadata, then a segment with its own
        api.initializeTrackers(ID, context, metadata("undefined", ""));
        // Creating, subscribing and setting the ad container all come before the configuration is
        // added and played.
        api.createInlinePlayer(ID, new SurfaceView(context));
        api.subscribeToEvents(handler);
        api.setAdContainer(ID, new FrameLayout(context));
        final CustomResourceConfiguration configuration = new CustomResourceConfiguration(context, 1L);
        configuration.setMetadata(103, server.url() + "/media/test/master.m3u8");
        configuration.setMetadata(611, true);
        // The custom provider plays the pre-roll ad events before it starts the content.
        configuration.setMetadata(CustomResourceConfiguration.PROVIDER, new PrerollProvider());
        api.addResourcesToPlaylist(ID, configuration);
        api.playResources(ID);
        // Runs after playResources, replacing the home metadata's title "undefined" and empty id.
        // The start lines below carry seg-7, so the update reaches the trackers before their
        // sessions start.
        api.updateTrackerParameters(ID, metadata("Red carpet", "seg-7"));
        waitFor(() -> done[0]);
        api.unSubscribeFromEvents(handler);
        // The done event alone is not awaited for the SpringStreams lines: the test waits until
        // there are more than one, the start and the stop checked below.
        waitFor(() -> SpringStreams.RECORDED.size() > 1);

        // the app's segment title and id at the view start: HomeVideoTest, through the launched app
        assertRecorded(MuxStatsExoPlayer.RECORDED, 0, "viewstart env=etlive-mux-env",
                "player_version=Mixible 3.0.1", "video_source_url=" + server.url());
        // An index of -1 picks the last line, where each tracker's session ends with its end or
        // stop call.
        assertRecorded(MuxStatsExoPlayer.RECORDED, -1, "viewend env=etlive-mux-env");
        // The ad line carries the ids and the 15000 duration from PrerollProvider's VideoAd.
        // slicer2 matches the metadata's site section "home".
        assertRecorded(ReactiveVideoTracker.RECORDED, 0, "trackVideoAd partner=" + UVPAPI.getVersion(),
                "level3=ad-1", "level4=creative-1", "slicer1=etlive", "slicer2=home", "duration=15000");
        assertRecorded(ReactiveVideoTracker.RECORDED, -1, "stopTracking");
        // stream and cq come from the updated mediaId seg-7, not from the empty id given at
        // initialization.
        assertRecorded(SpringStreams.RECORDED, 0, "start site=etlive-barb app=etlive stream=od/seg-7 cq=seg-7 pl=UVP plv=Mixible 3.0.1");
        assertRecorded(SpringStreams.RECORDED, -1, "stop site=etlive-barb app=etlive stream=od/seg-7");
    }

    /** A custom provider that plays a pre-roll ad (events only) and then the content. */
    public static final class PrerollProvider extends AbstractResourceProvider {
        /**
         * Non-null only between the ad start and the ad end, which is the span where getCurrentAd
         * reports an ad.
         */
        private VideoAd currentAd;

        @Override
        public void loadContent(final String playerId, final ResourceConfiguration configuration) {
            // The 15000 given here is the duration that the ad tracker's line reports.
            currentAd = new VideoAd("ad-1", "creative-1", 0, VideoAd.AD_POD_TYPE_PRE, 0, 15000, false);
            inAd = true;
            // The ad start goes out at once. The ad end, clearing the ad and starting the content,
            // is posted to the main looper, so it runs only when waitFor idles that looper.
            Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_AD, UVPEvent.EVENT_SUB_START));
            new Handler(Looper.getMainLooper()).post(() -> {
                Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_AD, UVPEvent.EVENT_SUB_END));
                currentAd = null;
                inAd = false;
                // The content address is the value the test stored under 103 in the configuration.
                startPlayer(playerId, configuration, (String) configuration.getMetadata(103), 9);
            });
        }

        @Override
        public VideoAd getCurrentAd() {
            return currentAd;
        }
    }

    /** The app's tracking metadata (ResourceConfigurationUtil.getTrackingMetadata keys). */
    private static Map<String, Object> metadata(final String title, final String id) {
        final Map<String, Object> metadata = new HashMap<>();
        // The keys carry the "context." and "data." prefixes that the configuration's expressions
        // read.
        metadata.put("context.appId", "Mixible 3.0.1 (30024)");
        metadata.put("context.pageType", "front_door");
        metadata.put("context.siteSection", "home");
        metadata.put("data.mediaTitle", title);
        metadata.put("data.mediaId", id);
        // mediaDuration 2 and mediaDurationMillis 2000 give the same length in two units, matching
        // the 2 s test stream.
        metadata.put("data.mediaDuration", 2L);
        metadata.put("data.mediaDurationMillis", 2000L);
        return metadata;
    }

    /** Asserts that the recorded line at the index (-1: the last) holds each fragment. */
    private static void assertRecorded(final List<String> recorded, final int index, final String... fragments) {
        // A negative index counts from the end. With 5 lines, -1 picks index 4.
        final String line = recorded.get(index < 0 ? recorded.size() + index : index);
        for (String fragment : fragments) {
            // The whole list is the failure message, to show what was recorded instead.
            assertTrue(recorded.toString(), line.contains(fragment));
        }
    }

    /** Runs the main looper, its clock advancing, until the condition holds. */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms of looper time, 30 s in all, each followed by a 5 ms real
        // sleep. The final assert fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
