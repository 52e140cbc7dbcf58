package com.renvivex.etlive;

import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.etlive.model.tracking.objects.DeeplinkObject;
import com.renvivex.etlive.view.MainActivity;
import com.renvivex.etlive.view.UVP;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.HomeApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would against the local backend: the backend server with the Home
 * handlers, the system properties that point the app's URLs at it, MainActivity launched by its
 * launcher intent with the test stream's decoder in place, and helpers to let the main looper run
 * until the screen shows something. Robolectric creates the application before each test, so a
 * test class starts the backend in its @BeforeClass (AppTestBase): SubApplication then loads the
 * tracking configuration from it.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /**
     * Starts the backend (handlers registered first win; one registered again replaces the old one
     * in its place) and points the app's URLs at it.
     */
    public static BackendServer startBackend(final BackendServer server) {
        // The host is a device: Retrofit (and OkHttp) pick their Android platform, which hands
        // callbacks to the main thread, by this property.
        System.setProperty("java.vm.name", "Dalvik");
        // The Home handlers are added after any the caller registered, so a caller's own handler
        // keeps its path.
        HomeApi.register(server).start();
        final String url = server.url();
        // The app reads these URLs when Robolectric creates it, so they must be set before a test
        // class's first test starts the application.
        System.setProperty("etlive.api.url", url);
        System.setProperty("etlive.fms.url", url);
        // Tracking, GraphQL and media all go to the same server, each under its own path.
        System.setProperty("etlive.tracking.url", url + "/utag/etlive/prod/utag.js");
        System.setProperty("etlive.graphql.url", url + "/graphql");
        System.setProperty("etlive.media.url", url + "/media");
        System.setProperty("ima.dai.baseUrl", url + "/media/live/");
        return server;
    }

    public static BackendServer startBackend() throws IOException {
        return startBackend(new BackendServer(0));
    }

    /** The host's decoder of the test stream's MPEG-4 video (Robolectric's MediaCodec shadow). */
    public static void addTestStreamDecoder() {
        // Without a registered decoder for MPEG-4 video, the player has no codec for the test
        // stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.google.mpeg4.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1920, 1080))
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    /** Launches MainActivity with the launcher intent, or with the given data URI (a link). */
    public static ActivityController<MainActivity> launch(final String data) {
        // The decoder is added again on every launch, so each test that launches has it.
        addTestStreamDecoder();
        // a launch is a new process on a device: the app's process-wide state starts empty
        UVP.INSTANCE.setCurrentlyPlayingSegment(null);
        UVP.INSTANCE.setHasUvpPlayedContent(false);
        DeeplinkObject.INSTANCE.reset();
        // frames only as the looper's clock moves, so running animations cannot stall an idle
        ShadowChoreographer.setPaused(true);
        // ACTION_MAIN with the LAUNCHER category is the intent a home-screen tap sends.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (data != null) {
            // A link switches the action to VIEW and keeps the LAUNCHER category.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse(data));
        }
        // setup() takes the activity through create, start, resume and visible before returning.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper in 100 ms steps of its clock until the condition holds. */
    public static boolean runUntil(final BooleanSupplier condition, final long timeoutMs) {
        // The timeout is in real time, while each step moves the looper clock by 100 ms. For
        // example, a 20000 ms timeout caps the wall-clock wait, not the app's time.
        final long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // This gives the backend and background threads, which run in real time, a chance
                // to answer before the next step.
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the wait ends unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check catches a condition that became true during the final sleep.
        return condition.getAsBoolean();
    }

    /** Moves the main looper's clock on by the given time, running what falls due. */
    public static void advance(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs what is due on the main looper now, e.g. a committed fragment transaction. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> visibleTexts(final View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(final View view, final List<String> texts) {
        // isShown() is false if this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // Empty and null texts are left out.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Children are visited by index, depth first.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
