package com.renvivex.etlive;

import android.view.View;

import com.renvivex.etlive.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendServer;

/**
 * The start command (README): starts the local backend, launches MainActivity in Robolectric as a
 * user would (optionally with the link in -Dstart.link), lets the app run for -Dstart.seconds of its
 * clock (default 10) and prints the texts the screen shows. Not a test: surefire runs it only when
 * named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        final BackendServer server = AppHarness.startBackend();
        try {
            final ActivityController<MainActivity> controller = AppHarness.launch(System.getProperty("start.link"));
            final long seconds = Long.getLong("start.seconds", 10L);
            final View root = controller.get().getWindow().getDecorView();
            final long[] steps = {0};
            AppHarness.runUntil(() -> ++steps[0] >= seconds * 10, seconds * 10000);
            final List<String> texts = AppHarness.visibleTexts(root);
            System.out.println("==== " + controller.get().getClass().getSimpleName() + " against " + server.url()
                    + " after " + seconds + " s: visible texts ====");
            for (final String text : texts) {
                System.out.println("  " + text);
            }
            System.out.println("==== end ====");
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
