/*
 * Launches MainActivity through AppHarness under Robolectric, switches to the Photos tab, and
 * checks what the main list shows from the backend's data: the hero card's texts and image, the
 * section headers, the gallery titles and the grid rows. Each test gets a new activity, which
 * launch() starts and tearDown() destroys. The row helper scrolls a position into view and runs
 * the main looper so the list binds that row before the test reads it.
 */
package com.renvivex.etlive.view.ui.photos

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.AppHarness
import com.renvivex.etlive.AppTestBase
import com.renvivex.etlive.R
import com.renvivex.etlive.view.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The Photos tab of the launched app: static hero, galleries and grid, images from the backend. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabTest : AppTestBase() {
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun launch() {
        // The hero's animations loop for ever: frames wait for the clock, so idle() runs no frame
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        // The frame delay is set before the launch so that the activity's first frames already
        // wait for the clock.
        controller = AppHarness.launch(null)
    }

    @After
    fun tearDown() {
        // Steps the activity back down through its lifecycle in order, so one test's activity is
        // gone before the next test launches another.
        controller.pause().stop().destroy()
    }

    /**
     * Scrolling only requests a layout. Idling 20 ms of looper time covers the 16 ms frame delay,
     * so a frame runs and binds the row. If the position is still not laid out, the !! fails the
     * test.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Fails with a NullPointerException if the row has no TextView with that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun photosShowsTheHeroGalleriesAndGridRows() {
        val activity = controller.get()
        activity.findViewById<View>(R.id.navigation_photos).performClick()
        // The tab's list appears asynchronously, so this polls until it exists and fails the test
        // if it never does within the limit.
        assertTrue(AppHarness.runUntil({ activity.findViewById<RecyclerView>(R.id.photos_main_rv) != null }, 5000))
        val rv = activity.findViewById<RecyclerView>(R.id.photos_main_rv)

        val heroCard = rv.row(0).findViewById<View>(R.id.photos_rotating_card_one)
        assertEquals("Duane 'Dog' Chapman Breaks Down Talking About Beth Almost 8 Months After Her Death (Exclusive)",
            heroCard.text(R.id.photos_hero_storyhead_tv))
        assertEquals("18 photos", heroCard.text(R.id.photos_hero_image_count_tv))
        // its image comes from the backend, well before the hero turns to the next card (5 s)
        val heroImage = heroCard.findViewById<ImageView>(R.id.photos_hero_card_iv)
        // Each round sleeps 20 ms of real time so the image load can progress, then runs 16 ms of
        // main-looper work. There are at most 200 rounds, which is 3200 ms of looper time, short
        // of the hero's 5 s turn, so the first card stays in place.
        var frames = 0
        while (heroImage.drawable == null && frames++ < 200) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        assertTrue(heroImage.drawable != null)

        // Rows are read in ascending positions: 0 is the hero, 1 and 6 are headers, 2 and 4 are
        // galleries, and the grid starts at 7.
        assertEquals("Editors’ Picks", rv.row(1).text(R.id.menu_article_header_tv))
        assertEquals("Some other example of Photos Galleries", rv.row(2).text(R.id.photos_horizontal_first_item_title_tv))
        assertEquals("Celeb Couples Pack on the PDA", rv.row(4).text(R.id.photos_horizontal_first_item_title_tv))
        assertEquals("Just Updated", rv.row(6).text(R.id.menu_article_header_tv))

        val firstRow = rv.row(7)
        assertEquals("Back to School: Celebs Share Their Kids' First Day Pics", firstRow.text(R.id.photos_grid_list_item_one_title))
        assertEquals("33 Photos", firstRow.text(R.id.photos_grid_list_item_two_photo_count))
        // 11 grid items: the last row holds one, and its second slot is hidden
        val lastRow = rv.row(12)
        assertEquals("Prince William and Kate Middleton: A Royal Family Photo Album", lastRow.text(R.id.photos_grid_list_item_one_title))
        // INVISIBLE rather than GONE, so the hidden slot still keeps its space in the row.
        assertEquals(View.INVISIBLE, lastRow.findViewById<View>(R.id.photos_grid_list_item_two_title).visibility)
    }
}
