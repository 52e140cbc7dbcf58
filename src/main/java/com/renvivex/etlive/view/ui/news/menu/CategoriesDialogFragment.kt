/*
 * Shows a bottom sheet with one tappable text row per news category and hands the tapped category,
 * together with the sheet itself, to onCatClick. The init block stores the category list in the
 * fragment arguments, and the categories getter reads it back from there, so onCreateView rebuilds
 * the rows from the arguments and skips empty names. onCreateDialog lets the dialog window lay out
 * without the usual screen limits.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.renvivex.etlive.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A row click never dismisses the sheet by itself. onCatClick receives the fragment so it can call
 * dismiss when it chooses.
 */
class CategoriesDialogFragment(categories: List<String>, var onCatClick: (fragment: CategoriesDialogFragment,category: String) -> Unit) : BottomSheetDialogFragment() {

  // The system recreates a shown sheet through the no-argument constructor: the categories come
  // back from the arguments, and the news screen sets onCatClick again (until then a tap dismisses).
  constructor() : this(emptyList(), { fragment, _ -> fragment.dismiss() })

  init {
    // Bundle stores string lists only as ArrayList, hence the copy. The no-argument constructor
    // also runs this and writes an empty list. On recreation the fragment manager then sets the
    // saved arguments, which bring the real list back.
    arguments = Bundle().apply { putStringArrayList(CATEGORIES, ArrayList(categories)) }
  }

  /**
   * Read again on every access rather than cached, so it follows arguments replaced after
   * construction. Null arguments or a missing key give an empty list.
   */
  val categories: List<String> get() = arguments?.getStringArrayList(CATEGORIES) ?: emptyList()
  
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.news_categories_dialog_fragment, container, false)
    val linlay = view.findViewById<LinearLayout>(R.id.news_category_dialog_linlay)
    // Rows are appended in list order. Empty names are skipped so no blank tappable row appears.
    categories.forEach {
      if (it.isNotEmpty())  {
        linlay.addView(createCategoryTextview(linlay, it))
      }
    }
    return view
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // FLAG_LAYOUT_NO_LIMITS lets the dialog window extend past the screen's normal bounds, for
    // example behind the navigation bar.
    dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    return dialog
  }

  private fun setWhiteNavigationBar(dialog: Dialog) {
    val window = dialog.window
    if (window != null) {
      val metrics = DisplayMetrics()
      window.windowManager.defaultDisplay.getMetrics(metrics)
      
      val dimDrawable: GradientDrawable = GradientDrawable()
      
      val navigationBarDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.WHITE)
      }
      
      val layers: Array<Drawable> = arrayOf(dimDrawable, navigationBarDrawable)

      val windowBackground: LayerDrawable = LayerDrawable(layers)
      windowBackground.setLayerInsetTop(1, metrics.heightPixels)

      window.setBackgroundDrawable(windowBackground)
    }
  }

  /**
   * parentView supplies only the context and resources. LinearLayout layout params are used
   * because onCreateView adds each row to the LinearLayout, with full width, a fixed height and a
   * bottom margin as the gap between rows.
   */
  private fun createCategoryTextview(parentView: View, category: String): TextView{
    return TextView(parentView.context).apply {
      setBackgroundResource(R.drawable.textview_button_ripple)
      isClickable = true
      setTextColor(parentView.resources.getColor(android.R.color.black, null))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
      typeface = ResourcesCompat.getFont(parentView.context, R.font.sequel_sans_medium_headline)
      gravity = Gravity.CENTER_VERTICAL
      text = category
      setOnClickListener {
        // The this@ label is needed because inside apply, this refers to the TextView.
        onCatClick(this@CategoriesDialogFragment, category)
      }
      setPadding(parentView.resources.getDimensionPixelSize(R.dimen.news_categories_menu_item_horizontal_margin), 0, parentView.resources.getDimensionPixelSize(R.dimen.news_categories_menu_item_horizontal_margin), 0)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        parentView.resources.getDimensionPixelSize(R.dimen.news_categories_menu_item_height)
      ).apply {
        bottomMargin = parentView.resources.getDimensionPixelSize(R.dimen.news_categories_menu_item_bottom_margin)
      }
    }
  }

  companion object {
    private const val CATEGORIES = "categories"
  }
}
