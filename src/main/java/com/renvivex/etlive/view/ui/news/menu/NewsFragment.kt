/*
 * Shows the news section, with a rotating hero header above a vertical article list grouped under
 * category headers and fed by an activity-scoped view model. onCreateView wires together the list,
 * its sticky-header decoration and touch listener, and the observers. Article taps from the
 * adapter, the hero and an article deeplink all go through onArticleClick, which opens the detail
 * screen. The category dialog lists non-empty categories, and a pick scrolls the list to that
 * header.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import com.renvivex.etlive.R
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.model.tracking.objects.DeeplinkObject
import com.renvivex.etlive.view.ui.news.NewsViewModel
import com.renvivex.etlive.view.ui.news.menu.NewsMenuAdapter.OnMenuArticleClick
import com.renvivex.etlive.view.ui.news.stickyheader.NewsMenuHeaderDecoration
import com.renvivex.etlive.view.ui.news.stickyheader.StickyHeaderTouchListener
import com.renvivex.etlive.view.ui.news.stickyheader.StickyHeaderTouchListener.OnCategoryMenuClick
import timber.log.Timber

class NewsFragment : Fragment(), OnMenuArticleClick, OnCategoryMenuClick {
    private lateinit var rv: RecyclerView
    private lateinit var rvLayoutManager: LinearLayoutManager
    private lateinit var menuAdapter: NewsMenuAdapter

    private val viewModel: NewsViewModel by activityViewModels()

    private lateinit var rotatingHeroView: RotatingNewsHeroView
    private lateinit var headerDecoration: NewsMenuHeaderDecoration


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_news, container, false)
        rotatingHeroView = root.findViewById(R.id.news_rotating_hero_header)
        ADBMobile.trackState(
            ADBMobile.SiteSection.NEWS,
            ADBMobile.PageType.SECTION_DOOR,
            ADBMobile.ScreenName.NEWS,
            ADBMobile.ScreenName.NEWS
        )
        // Once the hero header is laid out, push the list content below it
        rotatingHeroView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The list's top padding equals the hero's bottom edge, so a hero ending at 600px
                // gives 600px of padding and the first item starts below it. The listener removes
                // itself, so later hero layout changes leave the padding alone.
                rv.setPadding(
                    0,
                    bottom,
                    0,
                    root.resources.getDimensionPixelOffset(R.dimen.news_recyclerview_bottom_padding)
                )
                v?.removeOnLayoutChangeListener(this)
            }
        })
        menuAdapter = NewsMenuAdapter().apply {
            onMenuArticleClickListener = this@NewsFragment
        }

        // This must stay before rv is assigned. The observers are only registered here and only
        // touch menuAdapter, which is already set.
        initViewModelWithObservers()

        rvLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv = root.findViewById(R.id.news_main_rv)
        rv.apply {
            setHasFixedSize(true)
            layoutManager = rvLayoutManager
            adapter = menuAdapter

            addOnScrollListener(object : OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // dy is this event's scroll delta, not the total offset.
                    rotatingHeroView.updateLogoAlpha(dy)
                }
            })
        }
        // The touch listener shares this decoration instance and reports header taps through this
        // fragment's OnCategoryMenuClick methods.
        headerDecoration = NewsMenuHeaderDecoration(menuAdapter, rv)
        rv.addItemDecoration(headerDecoration)
        rv.addOnItemTouchListener(StickyHeaderTouchListener(headerDecoration, this))
        // A categories sheet that the system recreated with the activity scrolls this list again.
        (requireActivity().supportFragmentManager.findFragmentByTag("news_more_cat_dialog") as? CategoriesDialogFragment)?.onCatClick = onCategoryPick
        return root
    }

    /**
     * This handler is used both by new dialogs and by a recreated dialog found in onCreateView.
     */
    private val onCategoryPick = { dialog: CategoriesDialogFragment, category: String ->
        scrollToCategory(category)
        dialog.dismiss()
    }

    private fun initViewModelWithObservers() {
        // A null emission is ignored, so the adapter keeps its previous list.
        viewModel.articlesList.observe(viewLifecycleOwner) {
            it?.let {
                menuAdapter.articleList = it
            }
        }
        viewModel.rotatingHeroList.observe(viewLifecycleOwner) {
            it?.let {
                // A null or empty item list keeps the hero's current items. Null entries are
                // dropped.
                if (!it.items.isNullOrEmpty()) {
                    rotatingHeroView.heroList = it.items.filterNotNull()
                }
            }
        }
        // The fetch runs after the observers are registered, so its results arrive through them.
        viewModel.fetchArticles()
    }

    override fun onPause() {
        super.onPause()
        rotatingHeroView.cancelAnimations()
        Timber.tag("NewsFragmentCycle").d("onPause")
    }

    override fun onResume() {
        super.onResume()
        // The animation starts here and is cancelled in onPause, so the hero animates only while
        // the fragment is resumed.
        rotatingHeroView.initAndStartAnim()
        Timber.tag("NewsFragmentCycle").d("onResume")
        // An article link (articleid in the launch intent) opens that article over the list
        if (DeeplinkObject.isArticleDeeplinkFound()) {
            // This runs on every resume while DeeplinkObject reports an article deeplink.
            // onArticleClick navigates only if the current destination is the news screen.
            activity?.intent?.data?.getQueryParameter("articleid")?.let { onArticleClick(it) }
        }
    }

    override fun onArticleClick(id: String) {
        viewModel.resetCurrentSelectedArticle()
        NewsFragmentDirections.actionNavigationNewsToNewsDetailFragment(id).also { directions ->
            findNavController().currentDestination?.let {
                // The action starts from navigation_news, so navigating is skipped when another
                // destination, such as an already open detail screen, is current.
                if (it.id == R.id.navigation_news) {
                    findNavController().navigate(directions)
                }
            }
        }
    }

    override fun onCategoryButtonClick() {
        showNewsMenuCategoryDialogFragment()
    }

    override fun onRotatingItemClick() {
        // Nothing happens if any link in this chain is null.
        rotatingHeroView.currentlyDisplayedArticle?.fragments?.rotatingHeroImage?.id?.let {
            onArticleClick(
                id = it.toString()
            )
        }
    }


    private fun showNewsMenuCategoryDialogFragment() {
        val categoryList = arrayListOf<String>()
        // Only categories with at least one item are listed. A missing name becomes an empty
        // string, which scrollToCategory ignores.
        viewModel.articlesList.value?.forEach {
            it?.fragments?.articleCategoryPreviews?.let { newsCategory ->
                newsCategory.items?.let { items ->
                    if (items.isNotEmpty()) {
                        categoryList.add(newsCategory.category ?: "")
                    }
                }
            }
        }
        // This tag matches the lookup in onCreateView that reattaches onCategoryPick after
        // recreation.
        CategoriesDialogFragment(categoryList, onCategoryPick).show(
            requireActivity().supportFragmentManager,
            "news_more_cat_dialog"
        )
    }

    private fun scrollToCategory(category: String) {
        if (category.isNotEmpty()) {
            menuAdapter.findCategoryHeaderPos(category).also {
                headerDecoration.headerState = NewsMenuHeaderDecoration.HeaderState.TOP
                // An unknown category falls back to position 0. The offset counts from the padded
                // start, so with top padding equal to the hero's bottom, e.g. 600, an offset of
                // -600 puts the header at the list's own top edge.
                rvLayoutManager.scrollToPositionWithOffset(
                    it ?: 0,
                    -1 * rotatingHeroView.bottom
                )
            }
        }
    }

}
