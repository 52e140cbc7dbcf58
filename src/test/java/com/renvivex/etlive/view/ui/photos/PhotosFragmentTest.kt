package com.renvivex.etlive.view.ui.photos

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.renvivex.etlive.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The Photos tab: static hero, galleries and grid, images from the local backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotosFragmentTest {

    private lateinit var server: BackendServer

    @Before
    fun startBackend() {
        // The hero's animations loop for ever: vsync is left to a delay so that idling does not
        // run them and advance the clock frame by frame.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        server = BackendServer(0).start()
        System.setProperty("etlive.media.url", server.url())
    }

    @After
    fun stopBackend() {
        System.clearProperty("etlive.media.url")
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun RecyclerView.showRow(position: Int): View {
        scrollToPosition(position)
        // one frame: the list lays out its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsHeroGalleriesAndGridWithImagesFromTheBackend() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, PhotosFragment()).commitNow()
        val rv = activity.findViewById<RecyclerView>(R.id.photos_main_rv)

        val hero = rv.showRow(0)
        assertEquals("Duane 'Dog' Chapman Breaks Down Talking About Beth Almost 8 Months After Her Death (Exclusive)",
            hero.findViewById<View>(R.id.photos_rotating_card_one).text(R.id.photos_hero_storyhead_tv))
        assertEquals("18 photos",
            hero.findViewById<View>(R.id.photos_rotating_card_one).text(R.id.photos_hero_image_count_tv))
        val heroImage = hero.findViewById<View>(R.id.photos_rotating_card_one)
            .findViewById<ImageView>(R.id.photos_hero_card_iv)
        idleUntil { heroImage.drawable != null }
        assertNotNull(heroImage.drawable)

        assertEquals("Editors’ Picks", rv.showRow(1).text(R.id.menu_article_header_tv))
        assertEquals("Some other example of Photos Galleries", rv.showRow(2).text(R.id.photos_horizontal_first_item_title_tv))
        assertEquals("Celeb Couples Pack on the PDA", rv.showRow(4).text(R.id.photos_horizontal_first_item_title_tv))
        assertEquals("Just Updated", rv.showRow(6).text(R.id.menu_article_header_tv))

        val firstRow = rv.showRow(7)
        assertEquals("Back to School: Celebs Share Their Kids' First Day Pics", firstRow.text(R.id.photos_grid_list_item_one_title))
        assertEquals("33 Photos", firstRow.text(R.id.photos_grid_list_item_two_photo_count))
        // 11 grid items: the last row holds one, and its second slot is hidden
        val lastRow = rv.showRow(12)
        assertEquals("Prince William and Kate Middleton: A Royal Family Photo Album", lastRow.text(R.id.photos_grid_list_item_one_title))
        assertEquals(View.INVISIBLE, lastRow.findViewById<View>(R.id.photos_grid_list_item_two_title).visibility)
    }
}
