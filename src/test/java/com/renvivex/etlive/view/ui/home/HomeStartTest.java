/*
 * Launches the whole app against a backend that this class manages itself, instead of the one from
 * AppTestBase, so that the VOD playlist path can answer differently per test. It registers that
 * path before HomeApi's handlers, so its own handler takes precedence, and the handler forwards
 * each request to a static field that a test may replace; @Before resets the field to the served
 * playlist. The tests wait on shown texts or player state with runUntil, because the trays arrive
 * from the server while the main looper runs.
 */
package com.renvivex.etlive.view.ui.home;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvivex.etlive.AppHarness;
import com.renvivex.etlive.R;
import com.renvivex.etlive.view.MainActivity;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.HomeApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start: MainActivity shows Home with the trays the REST API serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class HomeStartTest {

    private static BackendServer server;
    /** The VOD tray's answer: the served playlist, unless a test answers it its own way. */
    private static volatile HttpHandler vodTray;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new BackendServer(0);
        // Registered before AppHarness.startBackend adds HomeApi's handlers, so the first
        // registration wins for this path. The lambda reads vodTray on each request, so a test's
        // replacement takes effect without registering again.
        server.handle("/api/v1/playlists/vodonly", exchange -> vodTray.handle(exchange));
        AppHarness.startBackend(server);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void serveTheVodTray() {
        // Reset before each test, so a failing handler from an earlier test does not carry over.
        vodTray = HomeApi.playlists(server);
    }

    @After
    public void tearDown() {
        // A test that destroys the activity itself sets controller to null, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private List<String> texts() {
        // Reads from the decor view, so the bottom bar's labels are included along with Home's.
        return AppHarness.visibleTexts(controller.get().getWindow().getDecorView());
    }

    @Test
    public void homeShowsTheDvrRowAndTheVodRowsServed() {
        controller = AppHarness.launch(null);

        // Waits for the last VOD item expected; the failure message is the list of texts shown at
        // that moment.
        assertTrue(texts().toString(), AppHarness.runUntil(() -> texts().contains("Director talks"), 20000));
        final List<String> texts = texts();
        // DVR row: its category and items; VOD rows: each category with its items, in order
        assertTrue(texts.toString(), texts.containsAll(List.of("Latest", "Awards recap", "Premiere night",
                "Red Carpet", "Gala arrivals", "Best dressed", "Interviews", "Director talks")));
        // visibleTexts walks in layout order, so these indexes show the DVR row above the VOD rows
        // and the VOD rows in their served order.
        assertTrue(texts.indexOf("Latest") < texts.indexOf("Red Carpet"));
        assertTrue(texts.indexOf("Red Carpet") < texts.indexOf("Interviews"));
        // the bottom bar
        assertTrue(texts.containsAll(List.of("Home", "News", "Photos")));
    }

    @Test
    public void aTrayThatAnswersAnErrorIsFetchedAgainAfterTheErrorInterval() {
        // Atomics, because the handler runs on the server's thread while the test thread reads the
        // counters.
        final AtomicInteger vodRequests = new AtomicInteger();
        final AtomicBoolean failing = new AtomicBoolean(true);
        vodTray = exchange -> {
            vodRequests.incrementAndGet();
            if (failing.get()) {
                BackendServer.send(exchange, 500, "text/plain", "down".getBytes());
            } else {
                HomeApi.playlists(server).handle(exchange);
            }
        };
        controller = AppHarness.launch(null);

        // "Awards recap" belongs to the DVR row, so the page has loaded while the VOD tray still
        // fails.
        assertTrue(AppHarness.runUntil(() -> texts().contains("Awards recap") && vodRequests.get() >= 1, 20000));
        assertFalse(texts().contains("Red Carpet"));
        // A failed tray leaves the app running.
        assertFalse(controller.get().isFinishing());

        // the view model schedules the next VOD fetch after the error interval
        final int before = vodRequests.get();
        // runUntil moves the looper's clock by 100 ms per step, so the error interval passes on
        // the app's clock while the test waits.
        failing.set(false);
        assertTrue(AppHarness.runUntil(() -> texts().contains("Gala arrivals"), 20000));
        // More requests after the switch show that a new fetch was made, not that an earlier
        // answer arrived late.
        assertTrue(vodRequests.get() > before);
    }

    @Test
    public void aDestroyedActivityNoLongerListensToTheCaptionSetting() {
        controller = AppHarness.launch(null);
        final ContentResolver resolver = controller.get().getContentResolver();
        // The caption setting's URI, which the launched activity observes.
        final Uri captions = Settings.Secure.getUriFor("accessibility_captioning_enabled");
        assertFalse(shadowOf(resolver).getContentObservers(captions).isEmpty());

        // After destroy the observer list for the URI must be empty: the activity unregisters what
        // it registered.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(resolver).getContentObservers(captions).isEmpty());
    }

    private boolean at(final int destination) {
        // Compares the NavController's current destination id with a menu item id of the bottom
        // bar.
        return controller.get().navController.getCurrentDestination().getId() == destination;
    }

    @Test
    public void theBottomBarGoesToNewsAndPhotosDestroyingThePlayerAndBackToHome() {
        // News without articles: this test is about the tabs, not News' rotating hero (no other
        // test here opens News)
        server.handle("/graphql", exchange -> BackendServer.send(exchange, 503, "text/plain", new byte[0]));
        controller = AppHarness.launch(null);
        final UVPAPI player = UVPAPI.getInstance();
        // The player must be active before leaving, otherwise the check that leaving destroys it
        // would prove nothing.
        assertTrue(AppHarness.runUntil(() -> player.isPlayerActive("androidPlayer") && texts().contains("Gala arrivals"), 20000));
        final BottomNavigationView bar = controller.get().findViewById(R.id.nav_view);

        bar.findViewById(R.id.navigation_news).performClick();
        assertTrue(at(R.id.navigation_news));
        // The fragment transaction runs on the looper, so the test waits for Home's view to leave
        // the hierarchy.
        assertTrue(AppHarness.runUntil(() -> controller.get().findViewById(R.id.fragment_home_constraint) == null, 5000));
        assertFalse(player.isPlayerActive("androidPlayer"));
        assertNull(controller.get().findViewById(R.id.fragment_home_constraint));

        bar.findViewById(R.id.navigation_photos).performClick();
        assertTrue(at(R.id.navigation_photos));
        // The Photos list appears only after its fragment's transaction has run.
        assertTrue(AppHarness.runUntil(() -> controller.get().findViewById(R.id.photos_main_rv) != null, 5000));
        assertNull(controller.get().findViewById(R.id.fragment_home_constraint));

        bar.findViewById(R.id.navigation_home).performClick();
        // Coming back builds a new Home, which shows the trays again and makes the player active
        // again.
        assertTrue(AppHarness.runUntil(() -> at(R.id.navigation_home) && texts().contains("Gala arrivals")
                && player.isPlayerActive("androidPlayer"), 20000));
    }
}
