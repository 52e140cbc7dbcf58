/*
 * Robolectric tests run a HomeViewModel against a backend started fresh for each test. The
 * pre-roll timer is driven with explicit millisecond timestamps through injectAd, notifyAdDone,
 * pauseAdTimer and resumeAdTimer. Next-segment checks set and read the currently playing segment
 * on the shared UVP singleton after the trays have loaded. Two further tests swap the playlists
 * handler to check an error answer and the number of refresh loops.
 */
package com.renvivex.etlive.view.ui.home;

import org.robolectric.RuntimeEnvironment;

import com.renvivex.etlive.AppHarness;
import com.renvivex.etlive.model.ETLiveSegment;
import com.renvivex.etlive.model.ETLiveTray;
import com.renvivex.etlive.model.RefreshSettings;
import com.renvivex.etlive.model.TraySegment;
import com.renvivex.etlive.model.network.home.TraysRepository;
import com.renvivex.etlive.view.UVP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.HomeApi;
import com.sun.net.httpserver.HttpHandler;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the Home video rests on: the pre-roll timer and the segment that follows another. */
@RunWith(RobolectricTestRunner.class)
public class HomeViewModelRulesTest {

    private BackendServer server;
    private HomeViewModel model;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, and tests replace its handlers through server.handle, so
        // no replacement outlives its test.
        server = AppHarness.startBackend();
        model = new HomeViewModel(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Refreshes are paused so that no refresh loop keeps running after the server stops.
        model.pauseRefreshes();
        // UVP.INSTANCE is a singleton, so without this reset the playing segment would carry over
        // into the next test.
        UVP.INSTANCE.setCurrentlyPlayingSegment(null);
        server.stop();
    }

    @Test
    public void aPrerollIsDueWithoutAnAdAndAgainOnlyAfterTheContentTimeForAds() {
        // With no ad played yet, a pre-roll is due at any timestamp.
        assertTrue(model.injectAd(1_000_000L));
        // The ad ending at 1,000,000 ms starts the count of content time.
        model.notifyAdDone(1_000_000L);
        // contentTimeForAds is 360 s
        assertFalse(model.injectAd(1_000_000L + 360_000L));
        // 360,001 ms after the ad is one past 360 s, so the boundary is strict: exactly 360,000 ms
        // is not yet due.
        assertTrue(model.injectAd(1_000_000L + 360_001L));
    }

    @Test
    public void pausedTimeDoesNotCountTowardsTheNextPreroll() {
        model.notifyAdDone(0L);
        // Paused from 100,000 to 200,000 ms, so 100 s are not counted.
        model.pauseAdTimer(100_000L);
        model.resumeAdTimer(200_000L);
        // At 400,000 ms only 300 s count, which is under the 360 s needed.
        assertFalse(model.injectAd(400_000L));
        // 360 s counted plus 100 s paused gives 460,000 ms, so 460,001 is the first due
        // millisecond.
        assertTrue(model.injectAd(460_001L));
    }

    private void loadTrays() {
        model.resumeRefreshes();
        // Waits up to 20 s for both the VOD and DVR LiveData to hold values from the backend.
        assertTrue(AppHarness.runUntil(() -> model.getVOD().getValue() != null && model.getDVR().getValue() != null, 20000));
    }

    @Test
    public void aVodSegmentIsFollowedByTheNextItemOfItsTrayAndTheLastByLive() {
        loadTrays();
        final ETLiveTray redCarpet = model.getVOD().getValue().get(0);
        final List<ETLiveSegment> items = redCarpet.getItems();
        UVP.INSTANCE.setCurrentlyPlayingSegment(new TraySegment("Red Carpet", items.get(0)));

        final TraySegment next = model.getNextSegment();
        assertEquals("Best dressed", next.getSegment().getStoryHead());
        assertEquals(next, UVP.INSTANCE.getCurrentlyPlayingSegment());
        // After the move, the up-next text names the item that follows the new segment.
        assertEquals("After party", model.getUpNextString().getValue());

        UVP.INSTANCE.setCurrentlyPlayingSegment(new TraySegment("Red Carpet", items.get(2)));
        // The third item is the tray's last, so null comes back and UVP switches to the live
        // stream.
        assertNull(model.getNextSegment());
        assertTrue(UVP.INSTANCE.isLivestreaming());
    }

    @Test
    public void aDvrSegmentIsFollowedByTheNewerOneAndThenByLive() {
        loadTrays();
        final List<ETLiveSegment> items = model.getDVR().getValue().getItems();
        UVP.INSTANCE.setCurrentlyPlayingSegment(new TraySegment("Latest", items.get(2)));

        // From index 2 the next segment is index 1.
        assertEquals("Awards recap", model.getNextSegment().getSegment().getStoryHead());
        assertEquals("Live now: Hollywood tonight", model.getUpNextString().getValue());
        // index 1 is one step from the live edge: live follows
        assertNull(model.getNextSegment());
        assertTrue(UVP.INSTANCE.isLivestreaming());
    }

    @Test
    public void afterAConsumedDeeplinkLiveFollows() {
        loadTrays();
        final List<ETLiveSegment> items = model.getVOD().getValue().get(0).getItems();
        UVP.INSTANCE.setCurrentlyPlayingSegment(new TraySegment("Red Carpet", items.get(0)));
        // Without this call, items.get(0) would be followed by "Best dressed".
        model.consumeDeeplink();
        assertNull(model.getNextSegment());
    }

    @Test
    public void aPlaylistsErrorStatusIsAnsweredWithNull() {
        // The playlists path answers with status 500 and an empty body.
        server.handle("/api/v1/playlists", exchange -> BackendServer.send(exchange, 500, "text/plain", new byte[0]));
        final AtomicBoolean answered = new AtomicBoolean();
        new TraysRepository().getPlaylists(categories -> {
            answered.set(categories == null);
            // The callback is a Kotlin function, so Java must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        assertTrue(AppHarness.runUntil(answered::get, 5000));
    }

    @Test
    public void aResumeWhileAFetchIsInFlightKeepsOneRefreshLoop() throws InterruptedException {
        // Wraps the normal handler: requests ending in /dvronly are counted, then served as usual.
        final HttpHandler playlists = HomeApi.playlists(server);
        final AtomicInteger dvrFetches = new AtomicInteger();
        server.handle("/api/v1/playlists", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/dvronly")) dvrFetches.incrementAndGet();
            playlists.handle(exchange);
        });
        final AtomicInteger dvrAnswers = new AtomicInteger();
        model.getDVR().observeForever(tray -> dvrAnswers.incrementAndGet());

        model.resumeRefreshes();
        // the first DVR fetch is still in flight
        model.resumeRefreshes();
        // Both resumes lead to a DVR answer.
        assertTrue(runWithoutTimePassing(() -> dvrAnswers.get() == 2, 5000));
        // Moves the clock by exactly one refresh interval.
        AppHarness.advance(RefreshSettings.INSTANCE.getDvrRefreshInterval());
        // one loop: one fetch per refresh interval
        assertFalse(runWithoutTimePassing(() -> dvrFetches.get() > 3, 2000));
        // Two fetches from the resumes plus one from a single loop give 3; a second loop would
        // give 4.
        assertEquals(3, dvrFetches.get());
    }

    /** Runs what is due on the main looper, its clock standing still, until the condition holds. */
    private static boolean runWithoutTimePassing(final BooleanSupplier condition, final long timeoutMs)
            throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        // The deadline uses the wall clock because the looper's clock does not move here.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.idle();
            // The sleep gives the server and network threads time to answer before the next idle.
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
