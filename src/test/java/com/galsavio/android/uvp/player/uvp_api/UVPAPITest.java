/*
 * Plays content through the UVPAPI singleton as the app calls it. One local BackendServer serves
 * the whole class, and its /media/ address also becomes the "ima.dai.baseUrl" system property. A
 * single handler records every event as a "type/subType" string; it also gathers error events, the
 * content duration at the first-frame load event and the content position at each progress event.
 * play rebuilds the player for ID before each configuration, await steps the main looper until a
 * condition holds, and assertInOrder checks that expected event strings appear as a subsequence.
 * After each test the handler is unsubscribed and the API unloaded.
 */
package com.galsavio.android.uvp.player.uvp_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galsavio.android.uvp.player.dao.DAIResourceConfiguration;
import com.galsavio.android.uvp.player.dao.IMAResourceConfiguration;
import com.galsavio.android.uvp.player.dao.UVPError;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.exception.PlaybackDRMException;
import com.renvivex.etlive.AppHarness;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The player through UVPAPI as the app calls it, against the local backend's test stream (HLS,
 * fMP4, 2 s of MPEG-4 video). The decoder and the surface are the host's (AppHarness,
 * ShadowVideoSurfaceView).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UVPAPITest {

    private static final String ID = "androidPlayer";
    private static BackendServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UVPAPI api = UVPAPI.getInstance();
    /**
     * A synchronized list, and assertInOrder walks a copy of it rather than the list itself.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<UVPEvent> errors = new ArrayList<>();
    private final List<Long> durations = new ArrayList<>();
    private final List<Long> positions = new ArrayList<>();
    /**
     * getContentDuration throws a checked UVPAPIException, which the lambda cannot pass on, so it
     * becomes an AssertionError.
     */
    private final EventHandlerInterface handler = event -> {
        events.add(event.getType() + "/" + event.getSubType());
        if (event.getType() == UVPEvent.EVENT_ERROR) {
            errors.add(event);
        } else if (event.getType() == UVPEvent.EVENT_LOAD && event.getSubType() == UVPEvent.EVENT_SUB_FIRST_FRAME) {
            try {
                durations.add(api.getContentDuration(ID));
            } catch (UVPAPIException e) {
                throw new AssertionError(e);
            }
        } else if (event.getType() == UVPEvent.EVENT_PROGRESS) {
            positions.add(api.getContentPosition(ID));
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0).start();
        // Set before any test runs, so the DAI configuration resolves against this server. The DAI
        // test then expects its content URI under /media/.
        System.setProperty("ima.dai.baseUrl", server.url() + "/media/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The decoder is added again before every test.
        AppHarness.addTestStreamDecoder();
    }

    @After
    public void tearDown() {
        api.unSubscribeFromEvents(handler);
        api.unload(null);
    }

    /** Sets the player up as HomeFragment.playSegment does and plays the configuration. */
    private void play(final com.galsavio.android.uvp.player.dao.ResourceConfigurationInterface configuration) throws UVPAPIException {
        // Any player already under ID is destroyed first. The playlist and custom ad parameters
        // are then cleared before the new configuration is added.
        api.destroy(ID);
        api.createInlinePlayer(ID, new SurfaceView(context));
        api.subscribeToEvents(handler);
        api.setVideoScalingModeCropping(ID, false);
        api.setAdContainer(ID, new FrameLayout(context));
        api.clearResourcesFromPlaylist(ID);
        api.clearCustomAdParameters(ID);
        api.addResourcesToPlaylist(ID, configuration);
        api.playResources(ID);
    }

    private void await(final BooleanSupplier condition) throws InterruptedException {
        // The same stepping as TrackingTest.waitFor: up to 600 rounds of 50 ms. The failure
        // message lists every event seen.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out: " + events, condition.getAsBoolean());
    }

    /**
     * Wraps the checked exception, so the method can serve as a BooleanSupplier in
     * await(this::playing).
     */
    private boolean playing() {
        try {
            return api.isPlaying(ID);
        } catch (UVPAPIException e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts that the events happened in this order (others may come between). */
    private void assertInOrder(final String... expected) {
        // next advances only on a match. With events a, x, b, a: expecting a, b reaches 2 and
        // passes, while expecting b, a, x stops at 2 of 3 and fails.
        int next = 0;
        for (String event : new ArrayList<>(events)) {
            if (next < expected.length && event.equals(expected[next])) {
                next++;
            }
        }
        assertEquals(events.toString(), expected.length, next);
    }

    @Test
    public void imaSegmentPlaysToTheEnd() throws Exception {
        final IMAResourceConfiguration configuration = new IMAResourceConfiguration(context, 1L);
        configuration.setMetadata(103, server.url() + "/media/test/master.m3u8");
        configuration.setMetadata(611, true);
        configuration.setMetadata(400, false);
        configuration.setMetadata(600, "https://7f077.v.fwmrm.net/ad/g/1?nw=520311;sz=640x480;");
        play(configuration);

        // Waits for the "2/2" event, which is the last one in the expected order below.
        await(() -> events.contains("2/2"));
        // done before the content end: the app moves on at a content end after done (UVP.kt)
        assertInOrder("27/1", "6/1", "6/2", "18/1", "6/27", "2/1", "4/0", "10/0", "2/2");
        // The duration read at the first frame is the test stream's 2000 ms.
        assertEquals(2000L, (long) durations.get(0));
        // ExoPlayer's position passes the duration until its playback thread sees the end, and the
        // clock here moves in steps of 50 ms
        assertTrue(positions.toString(), positions.get(positions.size() - 1) > 0 && positions.get(positions.size() - 1) <= 2050);
        assertTrue(errors.isEmpty());
        // The video data keeps the content address that was given in the configuration.
        assertTrue(api.getVideoData(ID).getContentUri().endsWith("/media/test/master.m3u8"));
    }

    @Test
    public void daiLiveStreamResolvesAndPlays() throws Exception {
        final DAIResourceConfiguration configuration = new DAIResourceConfiguration(context, 2L);
        configuration.setMetadata(611, true);
        configuration.setMetadata(400, true);
        configuration.setMetadata(102, "test");
        configuration.setMetadata(201, "");
        configuration.setMetadata(622, Collections.singletonMap("imafw_csid", "etlive"));
        play(configuration);

        // Waits only for 4/0, not for an end, because the checks below expect live playback still
        // going on.
        await(() -> events.contains("4/0"));
        assertInOrder("27/1", "6/1", "6/2", "18/1", "6/27", "2/1", "4/0");
        // No content address was set. The URI comes from resolving against the ima.dai.baseUrl set
        // in startServer.
        assertEquals(server.url() + "/media/test/master.m3u8", api.getVideoData(ID).getContentUri());
        assertTrue(api.isLive(ID));
        assertTrue(api.isPlaying(ID));
    }

    @Test
    public void missingContentGivesCriticalError() throws Exception {
        final IMAResourceConfiguration configuration = new IMAResourceConfiguration(context, 3L);
        configuration.setMetadata(103, server.url() + "/media/missing/master.m3u8");
        configuration.setMetadata(611, true);
        play(configuration);

        // The server has no stream at this address, so an error event is awaited instead of
        // playback.
        await(() -> !errors.isEmpty());
        final UVPError error = errors.get(0).getError();
        assertEquals(UVPError.ERROR_CLASS_CRITICAL, error.getErrorClass());
        assertTrue(error.getException() instanceof PlaybackAssetAccessException);
        assertInOrder("27/1", "6/2", "18/1", "9/0");
        // In the successful plays, 6/27 follows 6/2. Here it never comes.
        assertTrue(!events.contains("6/27"));
    }

    /**
     * An error event with no error object still prints, falling back to its type's name.
     */
    @Test
    public void anErrorEventWithoutItsErrorPrintsItsType() {
        // a copy carries no error
        assertEquals("EVENT_ERROR", new UVPEvent(ID, UVPEvent.EVENT_ERROR, 0).makeCopy().toString());
    }

    @Test
    public void backgroundPausesAndForegroundResumesAtThePosition() throws Exception {
        final IMAResourceConfiguration configuration = new IMAResourceConfiguration(context, 4L);
        configuration.setMetadata(103, server.url() + "/media/test/master.m3u8");
        configuration.setMetadata(611, true);
        play(configuration);
        // Waits until more than 500 ms of content have played, so there is a position to resume
        // from.
        await(() -> api.getContentPosition(ID) > 500);

        // as HomeFragment.onPause / onResume (XKt pause / resume)
        api.setBackgroundWithSurfaceRelease(ID, true, new SurfaceView(context));
        // The position is read after backgrounding has paused playback; resuming must not go back
        // before it.
        final long position = api.getContentPosition(ID);
        assertTrue(api.isBackgrounded(ID));
        assertTrue(!api.isPlaying(ID));
        api.setBackgroundWithSurfaceRelease(ID, false, true, new SurfaceView(context));
        await(this::playing);

        // The type 14 events come with subtypes 13 then 12, the order of the background and
        // foreground calls.
        assertInOrder("14/13", "14/12");
        assertTrue(!api.isBackgrounded(ID));
        assertTrue(api.getContentPosition(ID) >= position);
    }

    @Test
    public void drmTypeTheHostLacksGivesCriticalError() throws Exception {
        // The host has no Widevine: the requested type is checked, not the fresh video data's
        final IMAResourceConfiguration configuration = new IMAResourceConfiguration(context, 5L);
        configuration.setMetadata(103, server.url() + "/media/test/master.m3u8");
        configuration.setMetadata(611, true);
        // The license address is on the local server, so only the host's missing DRM support can
        // make playback fail.
        configuration.setMetadata(603, server.url() + "/license");
        configuration.setMetadata(604, 1);
        play(configuration);

        await(() -> !errors.isEmpty());
        assertEquals(UVPError.ERROR_CLASS_CRITICAL, errors.get(0).getError().getErrorClass());
        // PlaybackDRMException is the cause, one level down. In the asset error above, the error's
        // exception itself is checked.
        assertTrue(errors.get(0).getError().getException().getCause() instanceof PlaybackDRMException);
    }
}
