package com.renvivex.etlive.view.ui.news

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.GraphQLHandler
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renvivex.etlive.AppHarness
import com.renvivex.etlive.AppTestBase
import com.renvivex.etlive.R
import com.renvivex.etlive.view.MainActivity
import com.renvivex.etlive.view.ui.news.menu.RotatingNewsHeroView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** News tab: the GraphQL Articles answer shown as the rotating hero and the list by category. */
@RunWith(RobolectricTestRunner::class)
class NewsTabTest : AppTestBase() {
    /**
     * Set by openNews and replaced when a test recreates the activity. tearDown reads it, so each
     * test must call openNews.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun pauseFrames() {
        // Frames only as the test moves the clock: the News hero rotates for ever, and frames
        // that move the clock themselves would never let the looper be idle.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        // Destroys whichever activity is current: after a recreation that is the restored one,
        // because the first was already destroyed in the test.
        controller.pause().stop().destroy()
        // the served articles again, after a test that answers GraphQL its own way
        server.handle("/graphql", GraphQLHandler(File(BackendServer.DATA, "news/content.json")))
    }

    /**
     * Returns as soon as the tab is clicked, when the list may not exist or hold rows yet, so
     * callers wait with runUntil.
     */
    private fun openNews(): MainActivity {
        controller = AppHarness.launch(null)
        controller.get().findViewById<View>(R.id.navigation_news).performClick()
        return controller.get()
    }

    /**
     * Null until the News screen's view is in place, hence the safe calls in the wait conditions.
     */
    private fun list(activity: MainActivity): RecyclerView? = activity.findViewById(R.id.news_main_rv)

    private fun texts(view: View) = AppHarness.visibleTexts(view)

    /**
     * A screen 2400dp tall, so every row of the list is laid out at once and its texts can be read
     * without scrolling.
     */
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun newsShowsTheHeroQueueAndTheArticlesByCategory() {
        val activity = openNews()
        // Waits for the list's last article, so all rows are bound before they are read.
        assertTrue(AppHarness.runUntil({ list(activity)?.let { texts(it).contains("Awards Nominees List") } == true }, 60000))
        val list = list(activity)!!

        val hero = activity.findViewById<View>(R.id.news_rotating_card_one)
        assertEquals("Director Confirms Sequel", hero.findViewById<TextView>(R.id.news_hero_storyhead).text.toString())
        assertEquals("Movies", hero.findViewById<TextView>(R.id.news_hero_category).text.toString())
        // headers of the categories with articles, in order, each followed by its articles, the
        // first of them as a hero card with its category (an empty category between two others
        // shows nothing and shifts nothing)
        val texts = texts(list)
        val expected = listOf("Movies", "Director Confirms Sequel", "Box Office Weekend Roundup",
            "Festival Lineup Announced", "TV", "TV", "Finale Ratings Climb", "By Dan Eke", "New Host Named",
            "Holiday Specials Guide", "Music", "Music", "Tour Dates Revealed", "Album Tops Charts", "Awards Nominees List")
        // The filter keeps order and repeats, so each header and hero category must show exactly
        // where listed. Other texts on the rows are ignored.
        assertEquals(expected, texts.filter { it in expected })
        assertFalse(texts.contains("Style"))
    }

    /** Taps the categories button at the right end of the list's first header. */
    private fun openCategoriesSheet(list: RecyclerView) {
        val header = list.getChildAt(0)
        val y = (header.top + header.bottom) / 2f
        // Five pixels from the right edge, at the header's middle height, to hit the button at its
        // end.
        val x = list.width - 5f
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // Up at the same point 50 ms after down: a tap, not a drag or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The condition is never true, so this only runs the clock 300 ms to let the sheet show.
        AppHarness.runUntil({ false }, 300)
    }

    /** Taps the category in the shown sheet and checks that its header is at the list's top. */
    private fun chooseTVInTheSheet(activity: MainActivity) {
        val list = list(activity)!!
        // Throws if no sheet with this tag is shown.
        val sheet = activity.supportFragmentManager.findFragmentByTag("news_more_cat_dialog") as BottomSheetDialogFragment
        val rows = sheet.requireView().findViewById<android.view.ViewGroup>(R.id.news_category_dialog_linlay)
        // Only the categories with articles, in list order.
        assertEquals(listOf("Movies", "TV", "Music"), texts(rows))
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "TV" }.performClick()
        AppHarness.runUntil({ false }, 300)

        // the TV header (position 4: Movies' header and three articles come before it) is at the top
        assertEquals("TV", (list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<TextView>(R.id.menu_article_header_tv)).text.toString())
        // Top 0 means scrolled so the header sits at the very top, not merely somewhere on screen.
        assertEquals(0, list.findViewHolderForAdapterPosition(4)!!.itemView.top)
    }

    @Test
    fun theCategoriesSheetScrollsTheListToTheChosenHeader() {
        val activity = openNews()
        // Any row will do, because the button is on the first header.
        assertTrue(AppHarness.runUntil({ (list(activity)?.childCount ?: 0) > 0 }, 60000))
        openCategoriesSheet(list(activity)!!)
        chooseTVInTheSheet(activity)
    }

    @Test
    fun theCategoriesSheetStillWorksAfterTheActivityIsRecreated() {
        val activity = openNews()
        assertTrue(AppHarness.runUntil({ (list(activity)?.childCount ?: 0) > 0 }, 60000))
        // Home's delayed start-up step (1.25 s after launch) has run before the activity goes
        AppHarness.advance(1500)
        openCategoriesSheet(list(activity)!!)

        // the system destroys the activity in the background and restores it from its saved state
        val state = Bundle()
        // State is saved after stop and before destroy, in the order the system uses.
        controller.pause().stop().saveInstanceState(state).destroy()
        // The same intent and the saved state, so the open sheet is restored into the new activity
        // and is found there by its tag.
        controller = Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup(state)
        val recreated = controller.get()
        assertTrue(AppHarness.runUntil({ (list(recreated)?.childCount ?: 0) > 0 }, 60000))
        chooseTVInTheSheet(recreated)
    }

    @Test
    fun aHeroQueueArrivingAfterTheFirstTurnShowsTheCurrentArticleOnTop() {
        // a slow answer: the hero has turned once (card two on top) before the queue arrives
        val answer = java.util.concurrent.CountDownLatch(1)
        val served = GraphQLHandler(File(BackendServer.DATA, "news/content.json"))
        // The answer is sent from another thread once the latch opens, so this handler returns at
        // once and the server goes on serving other requests.
        server.handle("/graphql") { exchange -> Thread { answer.await(); served.handle(exchange) }.start() }
        val activity = openNews()
        assertTrue(AppHarness.runUntil({ activity.findViewById<View?>(R.id.news_rotating_card_two) != null }, 60000))
        val one = activity.findViewById<View>(R.id.news_rotating_card_one)
        val two = activity.findViewById<View>(R.id.news_rotating_card_two)
        // Card two above card one means the hero has turned once, and only then is the answer let
        // through.
        assertTrue(AppHarness.runUntil({ two.elevation > one.elevation }, 60000))
        answer.countDown()
        val hero = activity.findViewById<RotatingNewsHeroView>(R.id.news_rotating_hero_header)
        assertTrue(AppHarness.runUntil({ hero.heroList.isNotEmpty() }, 60000))

        // The card on top is the one with the higher elevation.
        val top = if (one.elevation > two.elevation) one else two
        // the shown card is the article the hero opens on a tap: the queue's second
        assertEquals("201", hero.currentlyDisplayedArticle?.fragments?.rotatingHeroImage?.id?.toString())
        assertEquals("Finale Ratings Climb", top.findViewById<TextView>(R.id.news_hero_storyhead).text.toString())
    }

    @Test
    fun tappingAnArticleOpensTheArticleScreenWithItsId() {
        val activity = openNews()
        val title = "Director Confirms Sequel"
        assertTrue(AppHarness.runUntil({ list(activity)?.let { texts(it).contains(title) } == true }, 60000))
        val list = list(activity)!!
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(title) }.performClick()
        AppHarness.runUntil({ false }, 300)

        val nav = activity.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.newsDetailFragment, nav.currentDestination!!.id)
        // The article's id reaches the article screen as a String argument.
        assertEquals("101", nav.currentBackStackEntry!!.arguments!!.getString("articleId"))
    }

    @Test
    fun aGraphQLErrorLeavesTheTabEmpty() {
        val requests = AtomicInteger()
        // Every GraphQL request gets a 200 whose body holds only an error and null data.
        server.handle("/graphql") { exchange ->
            requests.incrementAndGet()
            BackendServer.send(exchange, 200, "application/json",
                """{"errors":[{"message":"Internal server error"}],"data":null}""".toByteArray())
        }
        val activity = openNews()
        // Waits until the app has asked at least once, then gives it a second to handle the
        // answer.
        assertTrue(AppHarness.runUntil({ requests.get() > 0 }, 60000))
        AppHarness.runUntil({ false }, 1000)

        // The adapter is set but holds no rows.
        assertEquals(0, list(activity)!!.adapter!!.itemCount)
        val hero = activity.findViewById<View>(R.id.news_rotating_card_one)
        assertEquals("", hero.findViewById<TextView>(R.id.news_hero_storyhead).text.toString())
        // The error does not finish the activity.
        assertFalse(activity.isFinishing)
    }
}
