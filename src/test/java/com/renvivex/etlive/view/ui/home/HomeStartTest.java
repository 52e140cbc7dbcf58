package com.renvivex.etlive.view.ui.home;

import android.view.View;

import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvivex.etlive.AppHarness;
import com.renvivex.etlive.R;
import com.renvivex.etlive.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.HomeApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** App start: MainActivity shows Home with the trays the REST API serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class HomeStartTest {

    private BackendServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private List<String> texts() {
        return AppHarness.visibleTexts(controller.get().getWindow().getDecorView());
    }

    @Test
    public void homeShowsTheDvrRowAndTheVodRowsServed() throws Exception {
        server = AppHarness.startBackend();
        controller = AppHarness.launch(null);

        assertTrue(texts().toString(), AppHarness.runUntil(() -> texts().contains("Director talks"), 20000));
        final List<String> texts = texts();
        // DVR row: its category and items; VOD rows: each category with its items, in order
        assertTrue(texts.toString(), texts.containsAll(List.of("Latest", "Awards recap", "Premiere night",
                "Red Carpet", "Gala arrivals", "Best dressed", "Interviews", "Director talks")));
        assertTrue(texts.indexOf("Latest") < texts.indexOf("Red Carpet"));
        assertTrue(texts.indexOf("Red Carpet") < texts.indexOf("Interviews"));
        // the bottom bar
        assertTrue(texts.containsAll(List.of("Home", "News", "Photos")));
    }

    @Test
    public void aTrayThatAnswersAnErrorIsFetchedAgainAfterTheErrorInterval() throws Exception {
        final AtomicInteger vodRequests = new AtomicInteger();
        final AtomicBoolean failing = new AtomicBoolean(true);
        server = new BackendServer(0);
        server.handle("/api/v1/playlists/vodonly", exchange -> {
            vodRequests.incrementAndGet();
            if (failing.get()) {
                BackendServer.send(exchange, 500, "text/plain", "down".getBytes());
            } else {
                HomeApi.playlists(server).handle(exchange);
            }
        });
        AppHarness.startBackend(server);
        controller = AppHarness.launch(null);

        assertTrue(AppHarness.runUntil(() -> texts().contains("Awards recap") && vodRequests.get() >= 1, 20000));
        assertFalse(texts().contains("Red Carpet"));
        assertFalse(controller.get().isFinishing());

        // the view model schedules the next VOD fetch after the error interval
        final int before = vodRequests.get();
        failing.set(false);
        assertTrue(AppHarness.runUntil(() -> texts().contains("Gala arrivals"), 20000));
        assertTrue(vodRequests.get() > before);
    }

    private boolean at(final int destination) {
        return controller.get().navController.getCurrentDestination().getId() == destination;
    }

    @Test
    public void theBottomBarGoesToNewsAndPhotosDestroyingThePlayerAndBackToHome() throws Exception {
        // Frames only as the test moves the clock: the News hero's rotation never ends (see NewsTabTest)
        ShadowChoreographer.setPaused(true);
        server = AppHarness.startBackend();
        controller = AppHarness.launch(null);
        final UVPAPI player = UVPAPI.getInstance();
        assertTrue(AppHarness.runUntil(() -> player.isPlayerActive("androidPlayer") && texts().contains("Gala arrivals"), 20000));
        final BottomNavigationView bar = controller.get().findViewById(R.id.nav_view);

        bar.findViewById(R.id.navigation_news).performClick();
        assertTrue(at(R.id.navigation_news));
        assertFalse(player.isPlayerActive("androidPlayer"));
        // the fragment transaction runs on the main looper
        assertTrue(AppHarness.runUntil(() -> controller.get().findViewById(R.id.fragment_home_constraint) == null, 20000));

        bar.findViewById(R.id.navigation_photos).performClick();
        assertTrue(at(R.id.navigation_photos));
        // the fragment transaction runs on the main looper
        assertTrue(AppHarness.runUntil(() -> controller.get().findViewById(R.id.fragment_home_constraint) == null, 20000));

        bar.findViewById(R.id.navigation_home).performClick();
        assertTrue(AppHarness.runUntil(() -> at(R.id.navigation_home) && texts().contains("Gala arrivals")
                && player.isPlayerActive("androidPlayer"), 20000));
    }
}
