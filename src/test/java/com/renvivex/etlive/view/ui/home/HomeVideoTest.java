/*
 * Launches the whole app against the backend from AppTestBase and drives Home's player through
 * UVPAPI, whose calls take the player's name, PLAYER. Most tests launch, wait in
 * launchAndWaitForLive until live plays and the controls are wired, tap a card found by its title,
 * then wait in waitFor until the player plays that story's asset. Helpers walk the view tree to
 * find a shown text and climb from it to the row the list bound. A test that replaces a server
 * handler leaves it for tearDown, which registers HomeApi's handlers again in their place. Waits
 * go through runUntil, so network answers, timers and player callbacks are delivered as the main
 * looper runs.
 */
package com.renvivex.etlive.view.ui.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;
import com.renvivex.etlive.AppHarness;
import com.renvivex.etlive.AppTestBase;
import com.renvivex.etlive.R;
import com.renvivex.etlive.view.MainActivity;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.HomeApi;
import de.ixravan.mobile.SpringStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home video: what the player plays after launch, on a tap, at a segment's end, from a link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class HomeVideoTest extends AppTestBase {

    /**
     * The name the app registers its player under; every UVPAPI call here passes it.
     */
    private static final String PLAYER = "androidPlayer";

    private ActivityController<MainActivity> controller;
    private final UVPAPI player = UVPAPI.getInstance();

    @After
    public void tearDown() {
        // Null when a test already destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the REST API and FMS lookup as served, for a test that answered them its own way
        HomeApi.register(server);
    }

    private boolean isPlaying() {
        try {
            // A query that throws counts as not playing, so a poll just keeps waiting.
            return player.isPlaying(PLAYER);
        } catch (final UVPAPIException e) {
            return false;
        }
    }

    private View home() {
        return controller.get().findViewById(R.id.fragment_home_constraint);
    }

    private String text(final int id) {
        return ((TextView) home().findViewById(id)).getText().toString();
    }

    /** The asset URL of the segment the player plays, or null (live has none). */
    private String playingAsset() {
        final ResourceConfiguration resource = player.getPlaybackResource(PLAYER);
        return resource == null ? null : (String) resource.getMetadata(103);
    }

    /**
     * Each distinct player state seen while polling, in order, as the failure message of waitFor.
     */
    private final java.util.List<String> seen = new java.util.ArrayList<>();

    private boolean plays(final String story) {
        final String asset = playingAsset();
        final String state = asset + (isPlaying() ? " playing" : " stopped") + " live=" + player.isLive(PLAYER);
        // Consecutive repeats are collapsed: a hundred polls of "…story=201 playing live=false"
        // add one entry.
        if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
            seen.add(state);
        }
        // endsWith pins the id at the end of the URL: "story=201" matches "…?story=201" but not
        // "…?story=2010" or "…?story=1201".
        return asset != null && asset.endsWith("story=" + story) && isPlaying();
    }

    private void waitFor(final String story) {
        // Up to 20 s of real time, with the looper's clock moving 100 ms per step.
        final boolean played = AppHarness.runUntil(() -> plays(story), 20000);
        assertTrue(seen.toString(), played);
    }

    private void launchAndWaitForLive(final String link) {
        controller = AppHarness.launch(link);
        // "Cast chat" being shown means the trays have loaded.
        assertTrue(AppHarness.runUntil(() -> player.isLive(PLAYER) && isPlaying()
                && AppHarness.visibleTexts(home()).contains("Cast chat")
                // the settings answer (asked 1250 ms after start) sets the player's listeners
                && home().findViewById(R.id.uvp_container).hasOnClickListeners(), 30000));
    }

    /** Taps the card whose title is shown under the given list. */
    private void tapCard(final View list, final String title) {
        // find returns only a shown TextView, so a hidden copy of the title is not tapped.
        View view = find(list, title);
        assertNotNull(title, view);
        ViewParent parent = view.getParent();
        // Climbs until the parent is the RecyclerView, so the click lands on the item view that
        // the list bound rather than on an inner text.
        while (!(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        view.performClick();
    }

    /** The row of the list that shows the given text. */
    private static View rowOf(final RecyclerView list, final String text) {
        View view = find(list, text);
        // Stops at the direct child of the list, or returns null when the text is not found.
        while (view != null && view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(final View view, final String text) {
        // contentEquals compares the characters of any CharSequence, so spans in the text do not
        // matter; the search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theLiveStreamStartsAfterLaunch() {
        launchAndWaitForLive(null);
        final VideoPlayer.VideoData data = player.getVideoData(PLAYER);
        // The live URL lies under the backend's /media/live/ path, which AppHarness set as
        // ima.dai.baseUrl.
        assertTrue(data.getContentUri(), data.getContentUri().endsWith("/media/live/local-dai-key/master.m3u8"));
        assertEquals("Live now: Hollywood tonight", text(R.id.now_playing_tv));
        assertEquals("Awards recap", text(R.id.up_next_tv));
        assertTrue(home().findViewById(R.id.live_indicator_tv).isShown());
        // live goes on: 20 s of the app's clock later the player still plays it
        final long liveAt = SystemClock.uptimeMillis();
        // uptimeMillis is the looper's clock, which runUntil moves 100 ms per step, so this takes
        // about 200 steps; the assertion below checks the state afterwards, whatever runUntil
        // returned.
        AppHarness.runUntil(() -> SystemClock.uptimeMillis() >= liveAt + 20000, 60000);
        assertTrue(player.isLive(PLAYER) && isPlaying());
    }

    @Test
    public void leavingRightAfterTheStartEndsTheTrackerStartQuietly() {
        controller = AppHarness.launch(null);
        // the trackers start 1250 ms after the Adobe id; the user leaves before that
        controller.pause().stop().destroy();
        controller = null;
        // Moving 2 s on runs the delayed start after the activity is gone; the test passes as long
        // as nothing throws.
        AppHarness.advance(2000);
    }

    @Test
    public void tappingAVodCardPlaysItsUrlWithThePrerollRuleAndUpNextFollows() {
        launchAndWaitForLive(null);
        // In the served data "Gala arrivals" is story 201, followed by "Best dressed".
        tapCard(home().findViewById(R.id.rv_parent_list), "Gala arrivals");
        waitFor("201");
        assertEquals("Gala arrivals", text(R.id.now_playing_tv));
        assertEquals("Best dressed", text(R.id.up_next_tv));
        assertFalse(home().findViewById(R.id.live_indicator_tv).isShown());
        // no ad has played yet: a pre-roll is asked for
        assertEquals(true, player.getPlaybackResource(PLAYER).getMetadata(602));

        // ForceNoAd wins over the due pre-roll
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");
        // The same metadata key is false for this segment.
        assertEquals(false, player.getPlaybackResource(PLAYER).getMetadata(602));
        assertEquals("Cast chat", text(R.id.up_next_tv));
    }

    @Test
    public void aTappedCardIsTaggedPlayingInItsTrayWhenTheDvrTrayCameAfterTheTrays() {
        // the first DVR answer fails, so the VOD trays are set before the DVR tray
        final AtomicInteger dvrRequests = new AtomicInteger();
        // The served handler is kept so that every request after the first DVR one is answered
        // normally.
        final HttpHandler served = HomeApi.playlists(server);
        // This replaces HomeApi's playlist handler in its place. getAndIncrement makes only the
        // first DVR request fail: 0 fails, while 1 and every later count pass through.
        server.handle("/api/v1/playlists", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/dvronly") && dvrRequests.getAndIncrement() == 0) {
                BackendServer.send(exchange, 500, "text/plain", "down".getBytes());
            } else {
                served.handle(exchange);
            }
        });
        launchAndWaitForLive(null);
        final RecyclerView list = home().findViewById(R.id.rv_parent_list);
        // The DVR row appears only after the retried DVR request has been answered.
        assertTrue(AppHarness.runUntil(() -> find(list, "Awards recap") != null, 20000));

        tapCard(list, "Gala arrivals");
        waitFor("201");
        // The PLAYING tag is looked for within the VOD row whose category holds the tapped card.
        assertTrue(AppHarness.visibleTexts(rowOf(list, "Red Carpet")).contains("PLAYING"));
    }

    @Test
    public void theEndOfASegmentPlaysTheNextOne() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Gala arrivals");
        waitFor("201");
        // the test stream lasts 2 s
        waitFor("202");
        assertEquals("Best dressed", text(R.id.now_playing_tv));
        assertEquals("After party", text(R.id.up_next_tv));
    }

    @Test
    public void theControlButtonsPlayPauseMuteShareAndGoFullscreen() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");

        home().findViewById(R.id.uvp_pause).performClick();
        // A condition that never holds makes runUntil just run the looper for about 300 ms of real
        // time, in 100 ms clock steps, so the pause takes effect.
        AppHarness.runUntil(() -> false, 300);
        assertFalse(isPlaying());
        assertEquals(View.VISIBLE, home().findViewById(R.id.uvp_play).getVisibility());

        home().findViewById(R.id.uvp_play).performClick();
        assertTrue(AppHarness.runUntil(() -> isPlaying(), 5000));

        assertFalse(player.isMuted(PLAYER));
        home().findViewById(R.id.uvp_mute).performClick();
        // Muting takes effect at once, without running the looper.
        assertTrue(player.isMuted(PLAYER));

        home().findViewById(R.id.uvp_share_button).performClick();
        // The share button starts a chooser; the intent carrying the text is its EXTRA_INTENT.
        final Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.celebrity-clips.example/video/director-talks", share.getStringExtra(Intent.EXTRA_TEXT));

        home().findViewById(R.id.uvp_fullscreen).performClick();
        // Fullscreen requests sensor landscape on the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void afterComingBackToASegmentPausedByTheUserOneTapOnPausePausesIt() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");
        home().findViewById(R.id.uvp_pause).performClick();
        // the app goes to the background and comes back: the segment plays again
        controller.pause();
        // The segment resumes playing, but the user's earlier pause must not leave a stale state
        // that takes a second tap.
        controller.resume();
        waitFor("301");

        // A tap on the player shows the controls, where the pause button must be visible again.
        home().findViewById(R.id.uvp_container).performClick();
        assertEquals(View.VISIBLE, home().findViewById(R.id.uvp_pause).getVisibility());
        home().findViewById(R.id.uvp_pause).performClick();
        AppHarness.runUntil(() -> false, 300);
        assertFalse(isPlaying());
    }

    @Test
    public void aTouchOnTheSeekBarThatDoesNotMoveItKeepsThePosition() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");
        // the bar shows the position of the player's last progress tick, once a second
        final SeekBar bar = home().findViewById(R.id.uvp_progress);
        // Waits until a progress tick has moved the bar, so a real position exists to keep.
        assertTrue(AppHarness.runUntil(() -> player.getContentPosition(PLAYER) > 800 && bar.getProgress() > 500, 10000));
        home().findViewById(R.id.uvp_pause).performClick();
        // Pauses so that the position stops moving before the touch.
        AppHarness.advance(300);

        // a touch on the thumb that is let go where it was: the bar reports start and stop only
        final SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(bar);
        touch.onStopTrackingTouch(bar);
        AppHarness.advance(300);
        // The position must not be reset towards zero by a seek to the bar's unchanged value.
        assertTrue(String.valueOf(player.getContentPosition(PLAYER)), player.getContentPosition(PLAYER) > 500);
    }

    @Test
    @Config(qualifiers = "w411dp-h640dp")
    public void shareWithNoSegmentPlayingLeavesScrollingResizingThePlayer() {
        // no FMS answer: the launch video does not start, and the controls show Share
        server.handle("/lookup", exchange -> BackendServer.send(exchange, 500, "text/plain", "down".getBytes()));
        controller = AppHarness.launch(null);
        final RecyclerView list = home().findViewById(R.id.rv_parent_list);
        // Waits until the controls' listeners are set and the list holds three rows, so the trays
        // have loaded.
        assertTrue(AppHarness.runUntil(() -> home().findViewById(R.id.uvp_container).hasOnClickListeners()
                && list.getAdapter().getItemCount() == 3, 30000));
        home().findViewById(R.id.uvp_container).performClick();
        home().findViewById(R.id.uvp_share_button).performClick();
        // With nothing playing, Share starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // the player follows the list: it shrinks or grows as the list scrolls down and back
        final View frame = home().findViewById(R.id.uvp_framelay);
        final int height = frame.getLayoutParams().height;
        list.scrollBy(0, 100);
        final int down = frame.getLayoutParams().height;
        list.scrollBy(0, -100);
        // Passes if the height changed on the way down or on the way back; a player that never
        // resizes fails.
        assertTrue(down != height || frame.getLayoutParams().height != height);
    }

    @Test
    public void theTraysRefreshAgainAfterSharingAVideoAndComingBack() {
        // Counts only the DVR requests; every request is still answered by the served handler.
        final AtomicInteger dvrRequests = new AtomicInteger();
        final HttpHandler served = HomeApi.playlists(server);
        server.handle("/api/v1/playlists", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/dvronly")) {
                dvrRequests.incrementAndGet();
            }
            served.handle(exchange);
        });
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");
        home().findViewById(R.id.uvp_share_button).performClick();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        // the share sheet covers the app, and the user comes back
        controller.pause();
        controller.resume();
        // The test waits for at least two more DVR fetches after this count, so one fetch on
        // resume is not enough and the refresh must repeat.
        final int before = dvrRequests.get();
        // the DVR tray is fetched again, every 5 s
        assertTrue(AppHarness.runUntil(() -> dvrRequests.get() > before + 1, 20000));
    }

    @Test
    public void aDeepLinkPlaysItsSegmentInsteadOfLive() {
        // The slug selects "Best dressed", story 202; this test does not wait for live first,
        // since the link plays instead of live.
        controller = AppHarness.launch("etlive://open?deeplink_slug=best-dressed");
        assertTrue(AppHarness.runUntil(() -> playingAsset() != null && playingAsset().endsWith("story=202"), 20000));
        assertEquals("Best dressed", text(R.id.now_playing_tv));
    }

    @Test
    public void inLandscapeTheOverlayMenuListsTheDvrItemsAndATapPlaysOne() {
        launchAndWaitForLive(null);
        // "+land" adds landscape to the current qualifiers, and configurationChange hands the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHarness.advance(100);
        // Robolectric hands the views the new configuration at once and again at the window's next
        // relayout; that relayout is brought forward here, so that it does not close the menu later
        controller.get().getWindow().setAttributes(controller.get().getWindow().getAttributes());
        AppHarness.advance(100);
        assertNull("the trays leave the full-screen player", home().findViewById(R.id.rv_parent_list));

        // The tap shows the controls, which hold the button that opens the overlay menu.
        home().findViewById(R.id.uvp_container).performClick();
        home().findViewById(R.id.fullscreen_button_2).performClick();
        AppHarness.advance(100);
        final View list = home().findViewById(R.id.fullscreen_rv);
        assertNotNull(find(list, "Awards recap"));
        // "Premiere night" is a DVR item, story 102.
        tapCard(list, "Premiere night");
        waitFor("102");
    }

    @Test
    public void comingBackToHomeAfterATabSwitchPlaysLive() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Gala arrivals");
        waitFor("201");

        final View bar = controller.get().findViewById(R.id.nav_view);
        bar.findViewById(R.id.navigation_news).performClick();
        // home() is null once Home's view has left the hierarchy.
        assertTrue(AppHarness.runUntil(() -> home() == null, 5000));
        bar.findViewById(R.id.navigation_home).performClick();
        assertTrue(AppHarness.runUntil(() -> home() != null && player.isLive(PLAYER) && isPlaying()
                && "Live now: Hollywood tonight".equals(text(R.id.now_playing_tv)), 30000));
    }

    /** Whether a recorded line starts with the event and holds each fragment. */
    private static boolean recorded(final List<String> lines, final String event, final String... fragments) {
        // The stream runs while holding the list's lock, so appends made under that same lock
        // cannot interleave with it; a line such as "viewstart … video_title=Gala arrivals …
        // video_id=ref-201" matches.
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.startsWith(event + " ")
                    && Arrays.stream(fragments).allMatch(line::contains));
        }
    }

    @Test
    public void aTappedSegmentIsTrackedByMuxAndKantarWithItsTitleAndReferenceId() {
        // Both record lists are cleared first, so only this test's records count.
        MuxStatsExoPlayer.RECORDED.clear();
        SpringStreams.RECORDED.clear();
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Gala arrivals");
        waitFor("201");

        assertTrue(MuxStatsExoPlayer.RECORDED.toString(), AppHarness.runUntil(() -> recorded(MuxStatsExoPlayer.RECORDED,
                "viewstart", "video_title=Gala arrivals", "video_id=ref-201"), 20000));
        assertTrue(SpringStreams.RECORDED.toString(), AppHarness.runUntil(() -> recorded(SpringStreams.RECORDED,
                "start", "stream=od/ref-201"), 20000));
    }

    @Test
    public void aPlayingSegmentResumesAtItsPositionWhenTheAppComesBack() {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Gala arrivals");
        waitFor("201");
        // Waits for more than 300 ms of progress, so there is a position to resume from.
        assertTrue(AppHarness.runUntil(() -> player.getContentPosition(PLAYER) > 300, 10000));

        controller.pause();
        final long position = player.getContentPosition(PLAYER);
        // Pausing the activity stops playback.
        assertFalse(isPlaying());
        controller.resume();
        waitFor("201");
        // The position after resuming is not behind the one saved at the pause, so playback did
        // not restart from zero.
        assertTrue(player.getContentPosition(PLAYER) >= position);
    }

    /** The cues the subtitles view shows (SubtitleView keeps them to itself). */
    @SuppressWarnings("unchecked")
    private List<Cue> cues() {
        try {
            final Field cues = SubtitleView.class.getDeclaredField("cues");
            cues.setAccessible(true);
            return (List<Cue>) cues.get(home().findViewById(R.id.subtitles));
        } catch (final ReflectiveOperationException e) {
            // A missing field becomes an AssertionError, so the test fails instead of erroring.
            throw new AssertionError(e);
        }
    }

    /** The index of the caption track the player shows, -1 for none. */
    private int captionTrack() {
        try {
            return player.getSelectedTrack(PLAYER, 3);
        } catch (final UVPAPIException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theCcButtonShowsTheEnglishCaptionsAndASecondTapHidesThem() throws Exception {
        launchAndWaitForLive(null);
        tapCard(home().findViewById(R.id.rv_parent_list), "Director talks");
        waitFor("301");
        final View cc = home().findViewById(R.id.uvp_cc);
        // The CC button shows only after the player knows the segment's caption tracks, so the
        // test waits for it.
        assertTrue(AppHarness.runUntil(() -> cc.getVisibility() == View.VISIBLE, 5000));

        cc.performClick();
        assertTrue(AppHarness.runUntil(() -> !cues().isEmpty(), 10000));
        assertEquals("Live from the red carpet", cues().get(0).text.toString());
        // The selected caption track's format reports English.
        assertEquals("en", player.getClosedCaptionTrackFormat(PLAYER, captionTrack()).getLanguage());

        cc.performClick();
        // A second tap clears the selection, leaving the index at -1 and no cues shown.
        assertTrue(AppHarness.runUntil(() -> captionTrack() == -1 && cues().isEmpty(), 5000));
    }
}
