/*
 * Draws a sticky section header and a square "more" button over a RecyclerView's items. When
 * adapter position 0 is the first visible child, the header rides that child's top (FLOATING)
 * until the child reaches the list top, then pins at 0 (TOP). Otherwise it stays pinned, titled by
 * the item before the second visible child, and a TITLE row in that slot pushes it upward. Each
 * draw updates headerState and leftButtonPos, which headerTop and headerBottom expose, along with
 * the header band, for touch hit-testing.
 */
package com.renvivex.etlive.view.ui.news.stickyheader

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvivex.etlive.R
import com.renvivex.etlive.view.ui.news.menu.NewsMenuAdapter

class NewsMenuHeaderDecoration(private val adapter: NewsMenuAdapter, private val root: ViewGroup) : RecyclerView.ItemDecoration() {
    private var headerTv: TextView? = null
    private var headerHeight = 0
    /**
     * Inflated on first use. headerTv and headerHeight are set only here, so headerHeight reads 0
     * until a draw has touched headerView.
     */
    private val headerView: View  by lazy{
        val view = LayoutInflater.from(root.context)
                .inflate(R.layout.menu_article_header, root, false)
        headerTv = view.findViewById(R.id.menu_article_header_tv)
        headerHeight = view.resources.getDimensionPixelSize(R.dimen.news_header_height)
        view
    }
    /**
     * X of the button's left edge, set in layoutButtonView. The touch listener treats taps to the
     * right of it as button taps.
     */
    var leftButtonPos = 0f
    private var buttonHeight: Int = 0
    private var buttonHorizOffset: Int = 0
    /**
     * Created on first use, which also fills buttonHeight and buttonHorizOffset. The button is
     * square, with buttonHeight on each side.
     */
    private val buttonView: ImageView by lazy {
        ImageView(root.context).apply {
            setImageResource(R.drawable.ic_more_button_mobile)
            buttonHeight = this.context.resources.getDimensionPixelSize(R.dimen.news_header_cat_button_height)
            buttonHorizOffset = this.context.resources.getDimensionPixelOffset(R.dimen.main_screen_horizontal_margin);
        }
    }

    var headerState = HeaderState.FLOATING
    /**
     * In FLOATING state the header band spans the whole first child of root; in TOP state it runs
     * from 0 to headerHeight.
     */
    val headerTop: Float
        get() = if (headerState === HeaderState.FLOATING && root is RecyclerView && root.getChildAt(0) != null) root.getChildAt(0).top.toFloat() else 0f

    val headerBottom: Float
        get() = if (headerState === HeaderState.FLOATING && root is RecyclerView && root.getChildAt(0) != null) root.getChildAt(0).bottom.toFloat() else headerHeight.toFloat()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // An empty list draws nothing.
        val child: View = parent.getChildAt(0) ?: return
        val childPosition: Int = parent.getChildAdapterPosition(child)
        if (childPosition == 0) {
            val listCoord = Rect()
            // With a zero offset, listCoord is the child's visible part in list coordinates, so
            // its top is clipped to 0 once the child touches or passes the list's top edge.
            parent.getChildVisibleRect(child, listCoord, Point(0, 0))


            layoutHeaderView(child, true)
            layoutButtonView(child, true)
            val header = adapter.getHeaderForPos(0)
            headerTv?.setText(header)
            // Example: if the child's top is 120, the state is FLOATING and the header is drawn at
            // y=120. If the top is -30, the clipped top is 0, so the state is TOP and the header
            // is drawn at 0.
            if (listCoord.top <= 0) {
                headerState = HeaderState.TOP
                drawHeaderView(c, child, false)
            } else {
                headerState = HeaderState.FLOATING
                drawFloatingHeader(c, child)
            }
            drawCategoriesButton(c, child, headerState)


        } else {
            // With only one visible child, nothing is drawn in this branch.
            val topSecond = parent.getChildAt(1) ?: return
            val secondPosition: Int = parent.getChildAdapterPosition(topSecond)
            headerState = HeaderState.TOP
            // view type 2 marks a section header row
            layoutHeaderView(topSecond, adapter.getItemViewType(secondPosition) == NewsMenuAdapter.TITLE)
            // The title comes from the item before the second visible child. A position of 0, or
            // -1 when the child has no adapter position, falls back to position 0.
            val header: String = if (secondPosition > 0) adapter.getHeaderForPos(secondPosition - 1) else adapter.getHeaderForPos(0)
            headerTv?.setText(header)
            drawHeaderView(c, topSecond, adapter.getItemViewType(secondPosition) == NewsMenuAdapter.TITLE)
            // When the second child is not a TITLE row, leftButtonPos and the button layout keep
            // the values from an earlier frame.
            layoutButtonView(topSecond, adapter.getItemViewType(secondPosition) == NewsMenuAdapter.TITLE)
            drawCategoriesButton(c, topSecond, headerState)
        }

    }

    private fun layoutButtonView(child: View, buttonIsNeeded: Boolean) {
        if (buttonIsNeeded) {
            buttonView.measure(View.MeasureSpec.makeMeasureSpec(buttonHeight, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(buttonHeight, View.MeasureSpec.EXACTLY))
            // Example: child width 1080, buttonHeight 96 and offset 48 give 936.
            leftButtonPos = (child.width - buttonHeight - buttonHorizOffset).toFloat()
            // Laid out at the origin; drawCategoriesButton places it by translating the canvas.
            buttonView.layout(0, 0, buttonHeight, buttonHeight)
        }
    }

    private fun layoutHeaderView(child: View, headerIsNeeded: Boolean) {
        if (headerIsNeeded) {
            headerView.measure(View.MeasureSpec.makeMeasureSpec(child.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY))
            // Laid out with top 0, so headerView.top is 0 in calculateHeaderTop, and drawing
            // positions it by translation.
            headerView.layout(child.left, 0, child.right, headerHeight);
        }
    }

    private fun drawHeaderView(canvas: Canvas, topSecond: View, drawHeader: Boolean) {
        canvas.save()
        canvas.translate(0f, calculateHeaderTop(topSecond, drawHeader))
        headerView.draw(canvas)
        canvas.restore()
    }

    private fun drawFloatingHeader(canvas: Canvas, topFirst: View) {
        canvas.save()
        // The floating header is drawn at the first row's top, covering that row.
        canvas.translate(0f, topFirst.top.toFloat())
        headerView.draw(canvas)
        canvas.restore()
    }

    private fun drawCategoriesButton(canvas: Canvas, topSecond: View, whichState: HeaderState) {
        canvas.save()
        canvas.translate(leftButtonPos, calculateButtonTop(topSecond, whichState))
        buttonView.draw(canvas)
        canvas.restore()
    }

    private fun calculateHeaderTop(topSecond: View, drawHeader: Boolean): Float {
        // With headerHeight 100 and a TITLE row at top 300, min(200, 0) keeps the header at 0.
        // With the row at 60, it becomes -40, so the header slides up ahead of the row.
        return if (drawHeader) Math.min(topSecond.top - headerHeight, headerView.top).toFloat() else 0f
    }

    private fun calculateButtonTop(topSecond: View, whichState: HeaderState): Float {
        // In TOP state the button sits at the text view's top inside the header, independent of
        // any upward shift from calculateHeaderTop. In FLOATING state it follows the first row's
        // top.
        return if (whichState == HeaderState.TOP) {
            headerTv?.top?.toFloat() ?: 0f
        } else {
            topSecond.top.toFloat() + (headerTv?.top ?: 0)
        }
    }

    /**
     * TOP means pinned at the list's top; FLOATING means following the first row.
     */
    enum class HeaderState {
        TOP, FLOATING
    }

}
