/*
 * Rearranges a ConstraintLayout between portrait and landscape layouts. In landscape it detaches
 * the rv_parent_list RecyclerView, turns off its scrolling, pins uvp_framelay to all four edges at
 * a 16:9 ratio and shows fullscreen_menu. In portrait it hides the menu, re-adds and re-pins the
 * saved list, and turns scrolling back on after the next layout pass. Both paths clone the
 * constraints of fragment_home_constraint, edit them, tell orientationListener the new orientation
 * and then apply the edits. initConstraintsLandscape applies the landscape layout directly,
 * without waiting for onConfigurationChanged.
 */
package com.renvivex.etlive.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R
import timber.log.Timber

class AdaptiveConstraintLayout @JvmOverloads constructor (context: Context,
 attrs: AttributeSet? = null,
 defStyleAttr: Int = 0)
     : ConstraintLayout(context, attrs, defStyleAttr) {
  var orientationListener: AdaptiveConstraintOrientationListener? = null

  /**
   * Holds the list while it is detached in landscape so portrait can re-add it. It stays null
   * until setLandscapeConstraints first runs, so a switch to portrait before then only logs an
   * error.
   */
  private var parentListObject: RecyclerView? = null

  var isLandscape: Boolean = false

  /**
   * Looked up by id on every access; findViewById also matches this view itself if it carries that
   * id.
   */
  private val fragment_home_constraint: AdaptiveConstraintLayout
    get() = findViewById(R.id.fragment_home_constraint)

  private val fullscreen_menu: FullscreenMenuView
    get() = findViewById(R.id.fullscreen_menu)

  private val uvp_framelay: AdaptiveUVPFrameLayout
    get() = findViewById(R.id.uvp_framelay)

  private val rv_parent_list: RecyclerView
    get() = findViewById(R.id.rv_parent_list)

  init {
    // This only seeds the flag; no constraints change until initConstraintsLandscape or
    // onConfigurationChanged runs.
    isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
  }

  fun initConstraintsLandscape(){
    setLandscapeConstraints()
  }

  override fun onConfigurationChanged(newConfig: Configuration?) {
    super.onConfigurationChanged(newConfig)

    // A null configuration or any other orientation value leaves both the flag and the constraints
    // unchanged.
    when (newConfig?.orientation) {
      Configuration.ORIENTATION_PORTRAIT -> {
        isLandscape = false
        setPortraitConstraints()
      }
      Configuration.ORIENTATION_LANDSCAPE -> {
          isLandscape = true
          setLandscapeConstraints()
        }
      }
    }

  private fun setPortraitConstraints(){
    var constraintSet: ConstraintSet = ConstraintSet()
    constraintSet.clone(fragment_home_constraint)
    isLandscape = false

    orientationListener?.onOrientationChange(Configuration.ORIENTATION_PORTRAIT)

    fullscreen_menu.hideAllNoAnimation()
    fragment_home_constraint.setBackgroundColor(Color.BLACK)

    resetUvpFrameConstraints(constraintSet, true)
    constraintSet.setVerticalBias(uvp_framelay.id, 0F)
    constraintSet.setVisibility(fullscreen_menu.id, View.GONE)
    constraintSet.applyTo(fragment_home_constraint)

    // The list is added only when it has no parent, so repeated portrait calls don't add it twice;
    // addView throws for a child that already has a parent.
    if(parentListObject != null) {
      if(parentListObject?.parent == null) {
        fragment_home_constraint.addView(parentListObject)
        resetRvConstraints(parentListObject as RecyclerView)
      }
    }
    else {
      Timber.tag("ViewNull").e("AdaptiveConstraintLayout has a null value when adding the parent list object in Portrait mode")
    }

    // Re-enable list scrolling once the list has been laid out again
    parentListObject?.let { listView ->
      listView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        // Removes itself first so scrolling is turned back on once, on the first layout after
        // re-adding, and not on every later layout.
        override fun onGlobalLayout() {
          listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
          (parentListObject?.layoutManager as ScrollOptionLinearLayoutManager?)?.setScrollEnabled(true)
        }
      })
    }
  }

  private fun setLandscapeConstraints(){
    var constraintSet: ConstraintSet = ConstraintSet()
    constraintSet.clone(fragment_home_constraint)
    isLandscape = true

    // If the list is already detached, for example on a second landscape call, the lookup returns
    // null and the saved reference is kept.
    parentListObject = fragment_home_constraint.getViewById(R.id.rv_parent_list) as RecyclerView? ?: parentListObject
    (parentListObject?.layoutManager as ScrollOptionLinearLayoutManager?)?.setScrollEnabled(false)
    fragment_home_constraint.removeView(parentListObject)

    Timber.tag("sizing").d("height in Landscape " + height.toString())

    orientationListener?.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE)

    fragment_home_constraint.setBackgroundColor(Color.BLACK)

    resetUvpFrameConstraints(constraintSet, false)
    constraintSet.setVisibility(fullscreen_menu.id, View.VISIBLE)
    constraintSet.applyTo(fragment_home_constraint)

    fullscreen_menu.hideAllNoAnimation()
  }

  private fun resetUvpFrameConstraints(constraintSet: ConstraintSet, isPortrait: Boolean){
    // Portrait keeps the cloned constraints of the frame and only sets its elevation; landscape
    // clears them and rebuilds them against the parent edges.
    if(!isPortrait) {
      constraintSet.clear(uvp_framelay.id)

      constraintSet.connect(
          uvp_framelay.id,
          ConstraintSet.BOTTOM,
          fragment_home_constraint.id,
          ConstraintSet.BOTTOM,
          0
      )
      constraintSet.connect(
          uvp_framelay.id,
          ConstraintSet.TOP,
          fragment_home_constraint.id,
          ConstraintSet.TOP,
          0
      )
      constraintSet.connect(
          uvp_framelay.id,
          ConstraintSet.START,
          fragment_home_constraint.id,
          ConstraintSet.START,
          0
      )
      constraintSet.connect(
          uvp_framelay.id,
          ConstraintSet.END,
          fragment_home_constraint.id,
          ConstraintSet.END,
          0
      )

      Timber.tag("constraints").d("width: " + this.width + " || height: " + this.height + " || height*(16/9): " + this.height*(16f/9f))

      // Compares the longer side with the shorter side times 16/9. For 1920x1080: 1920 < 1080*16/9
      // = 1920 is false, so "W,16:9". For 1600x1080: 1600 < 1920 is true, so "H,16:9".
      if( (if(width < height) height else width) < (if(width < height) width else height)*(16f/9f) ) {
        constraintSet.setDimensionRatio(uvp_framelay.id, "H,16:9")
      }

      else {
        constraintSet.setDimensionRatio(uvp_framelay.id, "W,16:9")
      }
    }

    // Set in both orientations so the frame is drawn above siblings that have a lower elevation.
    constraintSet.setElevation(uvp_framelay.id, 10F)
  }

  private fun resetRvConstraints(recyclerView: RecyclerView){
    // Built from an empty set rather than a clone, so this set holds constraints only for the
    // list.
    val constraintSet: ConstraintSet = ConstraintSet()
    constraintSet.clear(recyclerView.id)

    constraintSet.connect(
        recyclerView.id,
        ConstraintSet.BOTTOM,
        fragment_home_constraint.id,
        ConstraintSet.BOTTOM,
        0
    )
    constraintSet.connect(
        recyclerView.id,
        ConstraintSet.TOP,
        fragment_home_constraint.id,
        ConstraintSet.TOP,
        0
    )
    constraintSet.connect(
        recyclerView.id,
        ConstraintSet.START,
        fragment_home_constraint.id,
        ConstraintSet.START,
        0
    )
    constraintSet.connect(
        recyclerView.id,
        ConstraintSet.END,
        fragment_home_constraint.id,
        ConstraintSet.END,
        0
    )

    constraintSet.applyTo(fragment_home_constraint)
  }

  /**
   * Called with a Configuration orientation constant after isLandscape is updated but before the
   * new constraints are applied.
   */
  interface AdaptiveConstraintOrientationListener {
    fun onOrientationChange(orientation: Int)
  }
}
