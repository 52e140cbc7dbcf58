/*
 * Robolectric tests open a news article in MainActivity on a tall screen, either from the News
 * list or from an etlive link. They check the header texts, the six body rows, a linked-article
 * row that moves to article 102, and the hero video played and stopped through the "androidPlayer"
 * in UVPAPI. Frames are paused in setUp so that they come only when the clock is moved. Each test
 * assigns controller before tearDown destroys the activity.
 */
package com.renvivex.etlive.view.ui.news

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.galsavio.android.uvp.player.dao.IMAResourceConfiguration
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.renvivex.etlive.AppHarness
import com.renvivex.etlive.AppTestBase
import com.renvivex.etlive.R
import com.renvivex.etlive.view.MainActivity
import com.renvivex.etlive.view.ui.news.details.NewsDetailWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** News article: the GraphQL ArticleDetails answer shown as header, body rows and hero video. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class NewsDetailTest : AppTestBase() {
    /**
     * Each test assigns this through openFromList or AppHarness.launch; tearDown would throw if
     * one did not.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Frames only as the test moves the clock: the News hero rotates for ever, and frames
        // that move the clock themselves would never let the looper be idle.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Null until the detail layout is in the view hierarchy.
     */
    private fun detail(): View? = controller.get().findViewById(R.id.news_detail_motionlayout)

    /**
     * Null-safe at every step, so polling conditions can call it before the screen exists.
     */
    private fun text(id: Int) = controller.get().findViewById<TextView?>(id)?.text?.toString()

    /** Launches the app, taps News and then the list row showing the title. */
    private fun openFromList(title: String) {
        // Null means the app starts with no link.
        controller = AppHarness.launch(null)
        controller.get().findViewById<View>(R.id.navigation_news).performClick()
        // Waits up to 60 s for a list row whose visible text includes the title.
        assertTrue(AppHarness.runUntil({ controller.get().findViewById<RecyclerView?>(R.id.news_main_rv)
            ?.let { AppHarness.visibleTexts(it).contains(title) } == true }, 60000))
        val list = controller.get().findViewById<RecyclerView>(R.id.news_main_rv)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { AppHarness.visibleTexts(it).contains(title) }.performClick()
        // Waiting for the title to match ensures the reads that follow see this article and not a
        // screen still loading.
        assertTrue(AppHarness.runUntil({ detail() != null && text(R.id.news_detail_title_tv) == title }, 60000))
    }

    @Test
    fun anArticleShowsItsHeaderAndBodyRowsOfEachType() {
        openFromList("Director Confirms Sequel")
        assertEquals("Movies", text(R.id.news_detail_category_tv))
        assertEquals("BY ANA RUIZ, DEC 10, 2026", text(R.id.news_detail_author_tv))
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.news_detail_play_btn).visibility)

        val body = controller.get().findViewById<RecyclerView>(R.id.news_detail_rv)
        // The non-null assertions on the next line depend on all six rows being bound.
        assertTrue(AppHarness.runUntil({ body.childCount == 6 }, 5000))
        val rows = (0 until 6).map { body.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Filming starts in spring."), AppHarness.visibleTexts(rows[0]))
        assertEquals(listOf("The director on set"), AppHarness.visibleTexts(rows[1]))
        val html = rows[2].findViewById<NewsDetailWebView>(R.id.news_detail_webview)
        // The row loads its HTML as base64 data, so it is decoded (flags 0) before the text is
        // searched.
        assertTrue(String(android.util.Base64.decode(shadowOf(html).lastLoadData.data, 0)).contains("Cast list to follow."))
        assertEquals(listOf("Box Office Weekend Roundup"), AppHarness.visibleTexts(rows[3]))
        assertEquals(listOf("Behind the Scenes"), AppHarness.visibleTexts(rows[4]))

        // the embedded video row plays its stream in its web view on a tap
        rows[4].performClick()
        // The embedded row plays story 9102 in its own web view; the hero video further down plays
        // 9101.
        assertEquals(server.url() + "/media/test/master.m3u8?story=9102",
            shadowOf(rows[4].findViewById<WebView>(R.id.news_detail_uvp_webview)).lastLoadedUrl)
        // Once playing, the static title over the row is hidden.
        assertFalse(rows[4].findViewById<View>(R.id.news_detail_uvp_static_title).isShown)
    }

    @Test
    fun aLinkedArticleRowOpensThatArticle() {
        openFromList("Director Confirms Sequel")
        val body = controller.get().findViewById<RecyclerView>(R.id.news_detail_rv)
        assertTrue(AppHarness.runUntil({ body.childCount == 6 }, 5000))
        // Row 3 is the linked-article row, the one showing "Box Office Weekend Roundup".
        body.findViewHolderForAdapterPosition(3)!!.itemView.performClick()

        assertTrue(AppHarness.runUntil({ text(R.id.news_detail_title_tv) == "Box Office Weekend Roundup" }, 60000))
        assertEquals("BY BEN COLE, DEC 9, 2026", text(R.id.news_detail_author_tv))
        val nav = controller.get().findNavController(R.id.nav_host_fragment)
        // The article id travels as a string navigation argument.
        assertEquals("102", nav.currentBackStackEntry!!.arguments!!.getString("articleId"))
        // no hero video: no play button
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.news_detail_play_btn).visibility)
    }

    @Test
    fun thePlayButtonPlaysTheHeroVideoAndCloseStopsIt() {
        openFromList("Director Confirms Sequel")
        val sticky = controller.get().findViewById<View>(R.id.news_detail_uvp_container)
        // Before play, the sticky player container sits above the top of the screen.
        assertTrue(sticky.bottom <= 0)

        controller.get().findViewById<View>(R.id.news_detail_play_btn).performClick()
        val api = UVPAPI.getInstance()
        // Both checks name the player "androidPlayer", as used throughout this test.
        assertTrue(AppHarness.runUntil({ api.isPlayerActive("androidPlayer") && api.isPlaying("androidPlayer") }, 60000))
        // Playing moves the container down to the top edge.
        assertEquals(0, sticky.top)
        assertEquals(server.url() + "/media/test/master.m3u8?story=9101",
            api.getPlaybackResource("androidPlayer").getMetadata(IMAResourceConfiguration.URL))

        // the controls come up on a tap of the video; their close button stops it
        controller.get().findViewById<View>(R.id.news_detail_uvp_surfaceview).performClick()
        val close = controller.get().findViewById<View>(R.id.news_detail_uvp_close_btn)
        assertTrue(close.isShown)
        close.performClick()
        // Close deactivates the player, and the container goes back above the screen.
        assertTrue(AppHarness.runUntil({ !api.isPlayerActive("androidPlayer") }, 5000))
        assertTrue(sticky.bottom <= 0)
    }

    @Test
    fun anArticleIdLinkOpensThatArticle() {
        // The articleid query parameter opens article 102 directly, without going through the
        // list.
        controller = AppHarness.launch("etlive://open?articleid=102")
        assertTrue(AppHarness.runUntil({ detail() != null && text(R.id.news_detail_title_tv) == "Box Office Weekend Roundup" }, 60000))
        val body = controller.get().findViewById<RecyclerView>(R.id.news_detail_rv)
        // Waits until the first body row is bound before reading it.
        assertTrue(AppHarness.runUntil({ body.findViewHolderForAdapterPosition(0) != null }, 5000))
        assertEquals(listOf("Ticket sales rose for a third week."),
            AppHarness.visibleTexts(body.findViewHolderForAdapterPosition(0)!!.itemView))
    }
}
