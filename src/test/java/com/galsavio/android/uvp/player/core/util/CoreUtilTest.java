/*
 * Tests single utility classes of the player core under Robolectric. Each test uses its own player
 * id string, so the values these classes keep in the shared ObjectStore singleton, under keys of
 * the form "AVIA.<name>_<id>", stay apart between tests. Two tests put a context or a task manager
 * in ObjectStore under that id before they build the object under test.
 */
package com.galsavio.android.uvp.player.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.VideoAd;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Rules of the player core's network and playback utilities, each class alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUtilTest {

    @Test
    public void cookieJarSendsSecureCookiesOnlyOverHttpsAndCleanupDropsThem() {
        final OkHttpCookieJar jar = OkHttpCookieJar.getInstance("cookiePlayer");
        final HttpUrl https = HttpUrl.get("https://media.example/a.m3u8");
        final HttpUrl http = HttpUrl.get("http://media.example/a.m3u8");
        // Both cookies come from an HTTPS response for the same domain, and only "session" is
        // marked secure.
        jar.saveFromResponse(https, Arrays.asList(
                new Cookie.Builder().name("session").value("s").domain("media.example").secure().build(),
                new Cookie.Builder().name("cdn").value("c").domain("media.example").build()));

        // Over HTTPS both cookies go out. Over plain HTTP the secure one is held back, which
        // leaves only "cdn".
        assertEquals(2, jar.loadForRequest(https).size());
        final List<Cookie> plain = jar.loadForRequest(http);
        assertEquals(1, plain.size());
        assertEquals("cdn", plain.get(0).name());

        // After cleanup even the HTTPS request gets nothing, so cleanup drops stored cookies of
        // both kinds.
        jar.cleanup();
        assertTrue(jar.loadForRequest(https).isEmpty());
    }

    @Test
    public void bandwidthMeterEstimatesWithoutVideoData() {
        // The application context is stored under "AVIA.context_" plus the meter's player id
        // before the meter is built.
        ObjectStore.getInstance().put("AVIA.context_meterPlayer", RuntimeEnvironment.getApplication());
        final UVPBandwidthMeter meter = new UVPBandwidthMeter("meterPlayer", false);
        // no buffer level known: the lowest bitrate
        assertEquals(900000L, meter.getBitrateEstimate());
    }

    @Test
    public void drmCallbackCountsKeyLoadsForItsOwnPlayer() {
        // Two callbacks for different player ids share a license address on loopback port 1, so
        // the key request cannot succeed.
        final UVPMediaDrmCallback first = new UVPMediaDrmCallback("drmPlayer1", "http://127.0.0.1:1/license",
                new DefaultHttpDataSource.Factory());
        new UVPMediaDrmCallback("drmPlayer2", "http://127.0.0.1:1/license", new DefaultHttpDataSource.Factory());
        try {
            // One byte of request data is enough here, because the test checks only that the
            // request is counted, not what is sent.
            first.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[1], ""));
            fail("no license server");
        } catch (MediaDrmCallbackException expected) {
            // the request is counted before it is sent
        }
        // The count is kept per player id in ObjectStore. The first player's count reaches 1, and
        // the second player, which never requested, has no entry at all: null, not 0.
        assertEquals(1L, ObjectStore.getInstance().get("AVIA.drmKeyLoadCount_drmPlayer1"));
        assertNull(ObjectStore.getInstance().get("AVIA.drmKeyLoadCount_drmPlayer2"));
    }

    @Test
    public void resumeInTheLastOfBackToBackBreaksMarksEveryEarlierBreakPlayed() {
        // Three mid-roll ads are placed at 10000, 15000 and 20000. Resuming at 22000 lies past all
        // three, and every break, not only the last, must count as played.
        final VideoPlayer.VideoData videoData = new VideoPlayer.VideoData(1L);
        final VideoAd first = new VideoAd("a1", "c1", 1, VideoAd.AD_POD_TYPE_MID, 10000, 5000, false);
        final VideoAd second = new VideoAd("a2", "c2", 2, VideoAd.AD_POD_TYPE_MID, 15000, 5000, false);
        final VideoAd third = new VideoAd("a3", "c3", 3, VideoAd.AD_POD_TYPE_MID, 20000, 5000, false);
        videoData.getAdList().addAll(Arrays.asList(first, second, third));
        // The video data is registered under the same id that VideoPlayerControl is built with
        // below.
        Util.setVideoData("resumePlayer", videoData);

        new VideoPlayerControl("resumePlayer").resume(22000);

        assertTrue(third.isPlayed());
        assertTrue(second.isPlayed());
        assertTrue(first.isPlayed());
    }

    @Test
    public void loadControlReleasesItsLoadingPriorityWhenLoadingStops() {
        final PriorityTaskManager taskManager = new PriorityTaskManager();
        // The task manager goes into ObjectStore under the load control's player id before the
        // control is built.
        ObjectStore.getInstance().put("AVIA.priorityTaskManager_loadPlayer", taskManager);
        final UVPLoadControl loadControl = new UVPLoadControl("loadPlayer", false);
        for (int i = 0; i < 3; i++) {
            // A 1 s buffer (1000000 µs) keeps loading on each of the three calls. The 70000000 µs
            // on the next call is 70 s.
            assertTrue(loadControl.shouldContinueLoading(0, 1000000L, 1f));
        }
        // past the maximum buffer (60 s)
        assertTrue(!loadControl.shouldContinueLoading(0, 70000000L, 1f));

        // lower priority work may proceed again
        taskManager.add(C.PRIORITY_DOWNLOAD);
        // A download-priority task can proceed without blocking only once the control no longer
        // holds a higher loading priority in the manager.
        assertTrue(taskManager.proceedNonBlocking(C.PRIORITY_DOWNLOAD));
    }
}
