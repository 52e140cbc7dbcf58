package com.galsavio.android.uvp.player.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingTest {

    private final UVPAPI api = UVPAPI.getInstance();
    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0).start();
    }

    @After
    public void tearDown() {
        api.unload(null);
        server.stop();
    }

    @Test
    public void loadsTheTealiumConfigurationFromItsUrlAndEvaluatesIt() throws Exception {
        final boolean[] ready = new boolean[1];
        final EventHandlerInterface handler = event -> ready[0] |= event.getType() == 22 && event.getSubType() == 8;
        api.subscribeToEvents(handler);
        // As SubApplication: asynchronously, for all players
        api.loadTrackingConfiguration(server.url() + "/utag/etlive/prod/utag.js", context, true, null);
        waitFor(() -> ready[0]);
        api.unSubscribeFromEvents(handler);

        final Map<String, Object> data = new HashMap<>();
        data.put("mediaId", "seg-7");
        api.processTrackingConfiguration("p1", "KantarBARB", new HashMap<>(), new HashMap<>(), data);
        assertEquals("etlive-barb", api.getTrackingConfigurationValue("p1", "KantarBARB", "accountInfo.sn").getValue());
        assertEquals("od/seg-7", api.getTrackingConfigurationValue("p1", "KantarBARB", "mediaInfo.stream").getValue());
        assertEquals("none", api.getTrackingConfigurationValue("p1", "KantarBARB", "mediaInfo.missing", "none").getValue());
    }

    @Test
    public void aDisabledModuleGetsNoTracker() {
        api.loadTrackingConfiguration("{\"Mux\":{\"enabled\":true,\"params\":{}},\"Moat\":{\"enabled\":false,\"params\":{}},"
                + "\"KantarBARB\":{\"enabled\":true,\"params\":{}}}", context, false, "p2");
        api.initializeTrackers("p2", context, new HashMap<>());
        final Map<?, ?> trackers = (Map<?, ?>) ObjectStore.getInstance().get("AVIA.trackingClassMap_p2");
        assertEquals("[KantarBARB, Mux]", new TreeSet<>(trackers.keySet()).toString());
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
