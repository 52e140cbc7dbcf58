/*
 * Builds a fullscreen overlay menu inside fullscreen_menu_conlay: a live button, two category
 * buttons and a horizontal list. Three ConstraintSets are cloned from layouts and swapped onto
 * that container under delayed transitions. rvAnimState records which set was applied last, so
 * toggleMenuVisibility can step between the hidden, buttons-only and full states. Button clicks
 * fill the list through setRvAdapter from the HomeViewModel passed to initFullscreenMenu.
 * menuItemSelected remembers the open category, so a second tap on it collapses the list, and
 * state changes are reported to fullscreenMenuListener.
 */
package com.renvivex.etlive.view

import android.content.Context
import android.graphics.Color
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvivex.etlive.R
import com.renvivex.etlive.app.guardLet
import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.view.ui.home.HomeViewModel

import timber.log.Timber

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from XML inflation or from code.
 */
class FullscreenMenuView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Mirrors which of the three ConstraintSets was applied last: ALL_VISIBLE shows the list,
     * BUTTONS_VISIBLE shows only the button row.
     */
    private enum class MenuAnimState {
        ALL_VISIBLE, BUTTONS_VISIBLE, HIDDEN
    }

    /**
     * Starts as HIDDEN because init inflates the all-hidden layout, so the first toggle moves to
     * BUTTONS_VISIBLE.
     */
    private var rvAnimState: MenuAnimState = MenuAnimState.HIDDEN
    private lateinit var allVisibleConstraints: ConstraintSet
    private lateinit var buttonsVisibleConstraints: ConstraintSet
    private lateinit var allHiddenConstraints: ConstraintSet

    interface FullscreenListener {
        fun fullscreenRvVisible()
        fun fullscreenRvHidden()
        fun fullscreenPlayLivestreamClick()
    }

    /**
     * True in both the buttons-only state and the full state; only HIDDEN counts as not visible.
     */
    val isVisible: Boolean
        get() = rvAnimState != MenuAnimState.HIDDEN

    /**
     * Every callback is made with a safe call, so a null listener just means no notifications.
     */
    var fullscreenMenuListener: FullscreenListener? = null

    init {
        // Inflating the all-hidden layout makes the starting look match rvAnimState = HIDDEN
        // before any ConstraintSet is applied.
        LayoutInflater.from(context).inflate(R.layout.fullscreen_menu_overlay_all_hidden, this)

        findViewById<ImageButton>(R.id.fullscreen_button_live).setOnClickListener { setMenuItemClicked(it) }
        findViewById<Button>(R.id.fullscreen_button_2).setOnClickListener { setMenuItemClicked(it) }
        findViewById<Button>(R.id.fullscreen_button_3).setOnClickListener { setMenuItemClicked(it) }

        // The live button starts selected, in step with menuItemSelected starting at LIVE.
        findViewById<ImageButton>(R.id.fullscreen_button_live).isSelected = true

        // Each set holds only the constraints of its layout; applyTo moves the views already
        // inflated here by matching their ids.
        allVisibleConstraints = ConstraintSet().apply {
            clone(context, R.layout.fullscreen_menu_overlay)
        }

        buttonsVisibleConstraints = ConstraintSet().apply {
            clone(context, R.layout.fullscreen_menu_overlay_rv_hidden)
        }

        allHiddenConstraints = ConstraintSet().apply {
            clone(context, R.layout.fullscreen_menu_overlay_all_hidden)
        }
    }

    private var model: HomeViewModel? = null
    private var segmentClickListener: CategoryAdapter.OnSegmentClick? = null


    /**
     * Must run before the category buttons can fill the list, because until then model and
     * segmentClickListener are null and setRvAdapter does nothing. Button titles read the LiveData
     * values at this moment, and updateButtonTitles refreshes them later.
     */
    fun initFullscreenMenu(homeViewModel: HomeViewModel, segmentClickListener: CategoryAdapter.OnSegmentClick) {
        model = homeViewModel
        this@FullscreenMenuView.segmentClickListener = segmentClickListener

        findViewById<RecyclerView>(R.id.fullscreen_rv).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        // Falls back to "Latest" when the model, its dvr value or that category is null.
        findViewById<Button>(R.id.fullscreen_button_2).setText(model?.dvr?.value?.category ?: "Latest")
        // The "Featured" fallback covers a null model, LiveData value or category, and an empty VOD
        // list.
        findViewById<Button>(R.id.fullscreen_button_3).setText(model?.vod?.value?.firstOrNull()?.category ?: "Featured")
    }

    /**
     * Builds a new CategoryAdapter for the tapped button from the current LiveData value. The
     * block receives both the data and the listener as non-null values; otherwise the list keeps
     * its previous adapter. The dvr tray passes true as the last argument and the VOD tray passes
     * false.
     */
    private fun setRvAdapter(viewId: Int) {
        if (viewId == findViewById<Button>(R.id.fullscreen_button_2).id) {
            guardLet(model?.dvr?.value, segmentClickListener) { dvr, listener ->
                findViewById<RecyclerView>(R.id.fullscreen_rv).apply {

                    adapter = CategoryAdapter(
                        this@FullscreenMenuView.context, listener, dvr.category, ArrayList(dvr.items), true
                    ).apply {
                        setStoryTitleTextWhite()
                        // Marks the segment that is playing now, if any, so the new list shows it
                        // immediately; later changes arrive through updatePlayingTag.
                        UVP.currentlyPlayingSegment?.segment?.let { setPlayingTag(it) }
                    }

                    // Set the list header title
                    this@FullscreenMenuView.findViewById<TextView>(R.id.fullscreen_rv_header).text = dvr.category
                }
            }
        }
        else if (viewId == findViewById<Button>(R.id.fullscreen_button_3).id) {
            // Same first-tray rule as the button title: an empty VOD list is skipped.
            guardLet(model?.vod?.value?.firstOrNull(), segmentClickListener) { vod, listener ->
                findViewById<RecyclerView>(R.id.fullscreen_rv).apply {

                    adapter = CategoryAdapter(
                        this@FullscreenMenuView.context, listener, vod.category, ArrayList(vod.items), false
                    ).apply {
                        setStoryTitleTextWhite()
                        UVP.currentlyPlayingSegment?.segment?.let { setPlayingTag(it) }
                    }

                    // Set the list header title
                    this@FullscreenMenuView.findViewById<TextView>(R.id.fullscreen_rv_header).text = vod.category
                }
            }
        }
    }

    /**
     * Acts on whatever adapter the list currently holds. Before any category has been opened that
     * adapter is null, and the call is skipped.
     */
    fun updatePlayingTag(segment: ETLiveSegment) {
        (findViewById<RecyclerView>(R.id.fullscreen_rv).adapter as CategoryAdapter?)?.setPlayingTag(segment)
    }

    /**
     * The category whose list is open, or NONE; only buttonSelectedAnim and unsetAllButtons change
     * it.
     */
    private var menuItemSelected = MenuItemSelected.LIVE

    private enum class MenuItemSelected {
        NONE, LIVE, LATEST, FEATURED
    }

    /**
     * Dispatches by view id. For the category buttons, the adapter is rebuilt first and
     * menuItemSelected is checked afterwards, so tapping the open category again reloads the list,
     * then collapses it and deselects the button. Example: tapping Latest while LIVE is selected
     * opens the list; tapping Latest again hides it and sets NONE.
     */
    private fun setMenuItemClicked(view: View) {
        when (view.id) {
            findViewById<ImageButton>(R.id.fullscreen_button_live).id -> {
                fullscreenMenuListener?.fullscreenPlayLivestreamClick()
                view.isSelected = true
                unsetButton(findViewById(R.id.fullscreen_button_2))
                unsetButton(findViewById(R.id.fullscreen_button_3))
                buttonSelectedAnim(MenuItemSelected.LIVE)
            }
            findViewById<Button>(R.id.fullscreen_button_2).id -> {
                setButtonSelected(view)
                unsetButton(findViewById(R.id.fullscreen_button_3))
                // The live button keeps its highlight here only when UVP.isLivestreaming is true.
                findViewById<ImageButton>(R.id.fullscreen_button_live).isSelected = UVP.isLivestreaming
                setRvAdapter(findViewById<Button>(R.id.fullscreen_button_2).id)
                if (menuItemSelected == MenuItemSelected.LATEST) {
                    buttonSelectedAnim(MenuItemSelected.NONE)
                    unsetButton(findViewById<Button>(R.id.fullscreen_button_2))
                } else {
                    buttonSelectedAnim(MenuItemSelected.LATEST)
                }
            }
            findViewById<Button>(R.id.fullscreen_button_3).id -> {
                setButtonSelected(view)
                unsetButton(findViewById(R.id.fullscreen_button_2))
                findViewById<ImageButton>(R.id.fullscreen_button_live).isSelected = UVP.isLivestreaming
                setRvAdapter(findViewById<Button>(R.id.fullscreen_button_3).id)
                if (menuItemSelected == MenuItemSelected.FEATURED) {
                    buttonSelectedAnim(MenuItemSelected.NONE)
                    unsetButton(findViewById<Button>(R.id.fullscreen_button_3))
                } else {
                    buttonSelectedAnim(MenuItemSelected.FEATURED)
                }
            }
        }
    }

    /**
     * The cast limits this to Button views; a selected button gets black text, while unset buttons
     * get white text.
     */
    private fun setButtonSelected(view: View) {
        (view as Button).apply {
            isSelected = true
            this.setTextColor(Color.BLACK)
        }
    }

    private fun unsetButton(button: Button) {
        button.isSelected = false
        button.setTextColor(Color.WHITE)
    }

    /**
     * Clears both category buttons and the open-list marker, but leaves the live highlight tied to
     * UVP.isLivestreaming.
     */
    private fun unsetAllButtons() {
        findViewById<ImageButton>(R.id.fullscreen_button_live).isSelected = UVP.isLivestreaming
        unsetButton(findViewById(R.id.fullscreen_button_2))
        unsetButton(findViewById(R.id.fullscreen_button_3))
        menuItemSelected = MenuItemSelected.NONE
    }

    /**
     * Stores the choice before animating; LIVE and NONE collapse to the button row, while LATEST
     * and FEATURED open the list.
     */
    private fun buttonSelectedAnim(menuItemSelected: MenuItemSelected) {
        this.menuItemSelected = menuItemSelected
        when (menuItemSelected) {
            MenuItemSelected.LIVE -> hideRV()
            MenuItemSelected.FEATURED -> showRV()
            MenuItemSelected.LATEST -> showRV()
            MenuItemSelected.NONE -> hideRV()
        }
    }

    private fun showRV() {
        // Pins the button container to all four sides of the menu container and chooses its ratio
        // from the current size before the set is applied.
        setConstraints(allVisibleConstraints)
        // beginDelayedTransition must come before applyTo so that the constraint change animates
        // instead of jumping.
        TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
        allVisibleConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
        rvAnimState = MenuAnimState.ALL_VISIBLE
        fullscreenMenuListener?.fullscreenRvVisible()
    }


    /**
     * Unlike toggleMenuVisibility, this leaves the button selection alone; callers set it
     * themselves.
     */
    private fun hideRV() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
        buttonsVisibleConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
        rvAnimState = MenuAnimState.BUTTONS_VISIBLE
        fullscreenMenuListener?.fullscreenRvHidden()
    }

    /**
     * The listener receives fullscreenRvHidden even when the list was already hidden.
     */
    fun hideAll() {
        unsetAllButtons()
        TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
        allHiddenConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
        fullscreenMenuListener?.fullscreenRvHidden()
        rvAnimState = MenuAnimState.HIDDEN
    }

    /**
     * Reaches the same end state as hideAll, but without beginDelayedTransition the layout changes
     * at once.
     */
    fun hideAllNoAnimation() {
        unsetAllButtons()
        allHiddenConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
        fullscreenMenuListener?.fullscreenRvHidden()
        rvAnimState = MenuAnimState.HIDDEN
    }

    /**
     * Refreshes the titles first so the row appears with current category names; no listener call
     * is made.
     */
    fun showButtons() {
        updateButtonTitles()
        TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
        buttonsVisibleConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
        rvAnimState = MenuAnimState.BUTTONS_VISIBLE
    }

    private fun updateButtonTitles() {
        findViewById<Button>(R.id.fullscreen_button_2).setText(model?.dvr?.value?.category ?: "Latest")
        findViewById<Button>(R.id.fullscreen_button_3).setText(model?.vod?.value?.firstOrNull()?.category ?: "Featured")
    }

    /**
     * Steps down from the full menu: an open list goes to buttons only, buttons only goes to
     * hidden, and hidden returns to buttons only, never straight to the list.
     */
    fun toggleMenuVisibility() {
        Timber.tag("toggleMenu").d("Toggling the menu: Current rvAnimState: %s", rvAnimState.name)
        when (rvAnimState) {
            // Selection is cleared so that the next category tap reopens its list instead of
            // collapsing it.
            MenuAnimState.ALL_VISIBLE -> {
                updateButtonTitles()
                TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
                buttonsVisibleConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
                unsetAllButtons()
                fullscreenMenuListener?.fullscreenRvHidden()
                rvAnimState = MenuAnimState.BUTTONS_VISIBLE
            }
            MenuAnimState.BUTTONS_VISIBLE -> {
                updateButtonTitles()
                TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
                allHiddenConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
                unsetAllButtons()
                rvAnimState = MenuAnimState.HIDDEN
            }
            // Applies the same constraint changes as showRV, so the button row gets a ratio for
            // the current size.
            MenuAnimState.HIDDEN -> {
                setConstraints(buttonsVisibleConstraints)
                TransitionManager.beginDelayedTransition(findViewById(R.id.fullscreen_menu_conlay))
                buttonsVisibleConstraints.applyTo(findViewById(R.id.fullscreen_menu_conlay))
                rvAnimState = MenuAnimState.BUTTONS_VISIBLE
            }
        }
        Timber.tag("toggleMenu").d("New State of menu: %s", rvAnimState.name)
    }

    /**
     * connect and setDimensionRatio modify the stored set itself, so these edits remain in the set
     * for later applyTo calls.
     */
    private fun setConstraints(constraintSet: ConstraintSet) {
        constraintSet.connect(
            findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
            ConstraintSet.BOTTOM,
            findViewById<ConstraintLayout>(R.id.fullscreen_menu_conlay).id,
            ConstraintSet.BOTTOM,
            0
        )
        constraintSet.connect(
            findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
            ConstraintSet.TOP,
            findViewById<ConstraintLayout>(R.id.fullscreen_menu_conlay).id,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
            ConstraintSet.START,
            findViewById<ConstraintLayout>(R.id.fullscreen_menu_conlay).id,
            ConstraintSet.START,
            0
        )
        constraintSet.connect(
            findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
            ConstraintSet.END,
            findViewById<ConstraintLayout>(R.id.fullscreen_menu_conlay).id,
            ConstraintSet.END,
            0
        )

        // Fix 16:9 ratio
        (if (width < height) height else width).let {
            // Compares the long side with the short side times 16/9. Example: 1920 x 1080 gives
            // 1920 < 1920, which is false, so "W,16:9" derives the width from the height. 1440 x
            // 1080 gives 1440 < 1920, which is true, so "H,16:9" derives the height from the
            // width. Before layout both sides are 0, which picks "W".
            if (it < (if (width < height) width else height) * (16f / 9)) {
                constraintSet.setDimensionRatio(
                    findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
                    "H,16:9"
                );
            } else {
                constraintSet.setDimensionRatio(
                    findViewById<ConstraintLayout>(R.id.fullscreen_buttons_conlay).id,
                    "W,16:9"
                );
            }
        }
    }
}
