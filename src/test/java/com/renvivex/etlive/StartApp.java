package com.renvivex.etlive;

import android.view.View;

import com.moat.analytics.mobile.cbs.ReactiveVideoTracker;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;
import com.renvivex.etlive.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import de.ixravan.mobile.SpringStreams;

/**
 * The start command (README): starts the local backend before the app starts, launches MainActivity
 * in Robolectric as a user would (optionally with the link in -Dstart.link), lets the app run for
 * -Dstart.seconds of its clock (default 10) and prints the texts the screen shows, then what the
 * trackers recorded. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        final ActivityController<MainActivity> controller = AppHarness.launch(System.getProperty("start.link"));
        // If start.seconds is missing or not a number, the default of 10 is used.
        final long seconds = Long.getLong("start.seconds", 10L);
        final View root = controller.get().getWindow().getDecorView();
        // This is an array because a lambda can only change a captured local through an element.
        final long[] steps = {0};
        // Each step is 100 ms of looper clock, so seconds * 10 steps make that many seconds of app
        // time. For example, 10 s gives 100 steps. The real-time cap allows 100 ms per step.
        AppHarness.runUntil(() -> ++steps[0] >= seconds * 10, seconds * 10000);
        final List<String> texts = AppHarness.visibleTexts(root);
        System.out.println("==== " + controller.get().getClass().getSimpleName() + " against " + server.url()
                + " after " + seconds + " s: visible texts ====");
        for (final String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("==== trackers: Mux " + MuxStatsExoPlayer.RECORDED.size() + ", Moat "
                + ReactiveVideoTracker.RECORDED.size() + ", Kantar " + SpringStreams.RECORDED.size() + " records ====");
        // Only the first record of each tracker is printed.
        System.out.println("  Mux: " + (MuxStatsExoPlayer.RECORDED.isEmpty() ? "-" : MuxStatsExoPlayer.RECORDED.get(0)));
        System.out.println("  Kantar: " + (SpringStreams.RECORDED.isEmpty() ? "-" : SpringStreams.RECORDED.get(0)));
        System.out.println("==== end ====");
        // The activity is torn down before @AfterClass stops the backend.
        controller.pause().stop().destroy();
    }
}
