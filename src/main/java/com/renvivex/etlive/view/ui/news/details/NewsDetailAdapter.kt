/*
 * Renders an article body as a RecyclerView list, one row per body element, choosing a row layout
 * from each element's __typename string. The caller sets articleBody, and optionally
 * detailAdapterListener, before the list is laid out. getItemViewType maps the type string to an
 * int, onCreateViewHolder builds the matching holder and configures its web views once, and
 * onBindViewHolder fills that holder from the element's fragments. Taps on article shortcodes and
 * the start of embedded videos are reported back through NewsDetailAdapterListener.
 */
package com.renvivex.etlive.view.ui.news.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.fragment.ArticleBody
import com.renvivex.etlive.view.UVP
import timber.log.Timber

class NewsDetailAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    NewsDetailWebView.OnDetailWebViewFinishedLoadingListener {

    companion object {
        /**
         * Returned for any __typename not matched below, and also for a null element or a null
         * articleBody.
         */
        const val UNSUPPORTED_TYPE = Int.MAX_VALUE

        const val TEXT = 1
        const val IMAGE = 2
        const val HTML = 3
        const val ARTICLE = 4
        const val VIDEO = 5
        const val GALLERY = 6
    }

    /**
     * Replacing this list does not refresh the rows by itself, since it is a plain property with
     * no notify call. A null list yields zero rows.
     */
    var articleBody: List<ArticleBody.Body>? = null
    var detailAdapterListener: NewsDetailAdapterListener? = null

    override fun getItemViewType(position: Int): Int {
        // Matching uses the exact lowercase strings, so "Text", for example, maps to
        // UNSUPPORTED_TYPE.
        return when (articleBody?.get(position)?.__typename) {
            "text" -> TEXT
            "image" -> IMAGE
            "html" -> HTML
            "article" -> ARTICLE
            "video" -> VIDEO
            "gallery" -> GALLERY
            else -> UNSUPPORTED_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TEXT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.news_details_textview, parent, false)
                NewsDetailTextViewHolder(view)
            }
            IMAGE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.news_details_image, parent, false)
                NewsDetailImageViewHolder(view)
            }
            HTML -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.news_details_html, parent, false)
                val webView: NewsDetailWebView = view.findViewById(R.id.news_detail_webview)
                // JavaScript and the white background are set once per created holder, not on
                // every bind. The adapter registers itself so the web view can report finished
                // loads.
                webView.settings.javaScriptEnabled = true
                webView.setBackgroundColor(parent.resources.getColor(R.color.white, null))
                webView.pageFinishedLoadingListener = this
                NewsDetailHtmlViewHolder(view)
            }
            ARTICLE -> {
                // The shortcode row is a TextView built in code rather than inflated, with padding
                // on the left, top and right and none at the bottom.
                val textView = TextView(parent.context)
                textView.setTextAppearance(R.style.NewsDetailsArticleShortcode)
                textView.setPadding(
                    parent.resources.getDimensionPixelOffset(R.dimen.main_screen_horizontal_margin),
                    parent.resources.getDimensionPixelOffset(R.dimen.news_detail_item_padding_top),
                    parent.resources.getDimensionPixelOffset(R.dimen.main_screen_horizontal_margin),
                    0)
                NewsDetailArticleViewHolder(textView)
            }
            VIDEO -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.news_details_embedded_uvp, parent, false)
                val uvpWebView: WebView = view.findViewById(R.id.news_detail_uvp_webview)
                uvpWebView.settings.javaScriptEnabled = true
                uvpWebView.setBackgroundColor(parent.resources.getColor(android.R.color.black, null))
                NewsDetailUvpViewHolder(view)
            }
            else -> {
                // Fallback for UNSUPPORTED_TYPE and for GALLERY, which has no case above.
                // onBindViewHolder has no branch for these types, so this TextView always stays
                // empty.
                NewsDetailArticleViewHolder(TextView(parent.context))
            }
        }

    }

    override fun getItemCount(): Int {
        // Zero when articleBody is null, so the nullable get calls in onBindViewHolder only run
        // against a non-null list at a position within range.
        return articleBody?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on holder.itemViewType, the type the holder was created for, so each cast
        // below matches the holder built in onCreateViewHolder.
        when (holder.itemViewType) {
            TEXT -> {
                (holder as NewsDetailTextViewHolder).tv.text =
                    articleBody?.get(position)?.fragments?.text?.content ?: ""
            }
            IMAGE -> {
                (holder as NewsDetailImageViewHolder).apply {
                    Timber.tag("bodyDebug").d("image url: ${articleBody?.get(position)?.fragments?.image?.src}")
                    detailImage.layout(0, 0, 0, 0)
                    // A null src is passed to Glide unchanged, and the alt text falls back to an
                    // empty string.
                    GlideApp.with(detailImage)
                        .load(articleBody?.get(position)?.fragments?.image?.src)
                        .fitCenter()
                        .into(detailImage)
                    descriptionTv.text = articleBody?.get(position)?.fragments?.image?.alt ?: ""
                }

            }
            HTML -> {
                val webView = (holder as NewsDetailHtmlViewHolder).webview
                // Overview mode and wide viewport are switched off on every bind, so the markup is
                // laid out at the web view's own width rather than a wide desktop viewport.
                webView.settings.loadWithOverviewMode = false
                webView.settings.useWideViewPort = false
                articleBody?.get(position)?.fragments?.htmlContent?.content?.let {
                    // Content that contains an Instagram embed blockquote, matched
                    // case-insensitively, goes to loadInstagram. All other markup is
                    // Base64-encoded and passed to loadData together with the row position.
                    if (it.contains("<blockquote class=\"instagram-media\"", true)){
                        webView.loadInstagram(it, position)
                    }
                    else {
                        val html64 = android.util.Base64.encodeToString(it.toByteArray(),
                            android.util.Base64.NO_PADDING)
                            webView.loadData(html64, position)
                    }
                }
            }
            ARTICLE -> {
                (holder.itemView as TextView).apply {
                    setOnClickListener {
                        // The id is read from articleBody when the row is tapped, not at bind
                        // time. A missing id is sent as an empty string.
                        detailAdapterListener?.onArticleShortcodeClick(
                            articleBody?.get(position)?.fragments?.article?.id ?: "")
                    }

                    text = articleBody?.get(position)?.fragments?.article?.title ?: ""
                }
            }

            VIDEO -> {
                (holder as NewsDetailUvpViewHolder).apply {

                    //show the placeholder views until the video is started
                    uvpPlaceholderImg.visibility = View.VISIBLE
                    uvpPlaceholderTitle.visibility = View.VISIBLE
                    uvpPlaceholderGradient.visibility = View.VISIBLE
                    uvpPlaceholderPlayBtn.visibility = View.VISIBLE

                    //read video data from the body fragment
                    val videoTitle: String? = articleBody?.get(position)?.fragments?.video?.title
                    val videoThumbUrl: String? = articleBody?.get(position)?.fragments?.video?.hero_url

                    videoTitle?.let {
                        uvpPlaceholderTitle.text = videoTitle
                    }

                    // Only the thumbnail is optional here: the title, gradient and play button
                    // stay visible even when the image view is hidden below. When a thumbnail is
                    // present, it is cropped to fill the image view.
                    videoThumbUrl?.let {
                        GlideApp.with(holder.itemView)
                            .load(videoThumbUrl)
                            .centerCrop()
                            .into(uvpPlaceholderImg)
                        uvpPlaceholderImg.visibility = View.VISIBLE
                    }
                    ?: kotlin.run {
                        //hide the placeholder image when no thumbnail is provided
                        uvpPlaceholderImg.visibility = View.GONE
                    }

                    Timber.tag("videoShortcode")
                        .d("video shortcode found with url: ${articleBody?.get(position)?.fragments?.video?.stream_url}")

                    // The whole row acts as the play target. A tap does nothing unless stream_url
                    // is non-null. In that case the listener is notified first, UVP.isVideoDone is
                    // reset to false, the URL is loaded into the row's WebView and all four
                    // placeholders are hidden. The next bind of this holder makes them visible
                    // again.
                    itemView.setOnClickListener {
                        articleBody?.get(position)?.fragments?.video?.stream_url?.let { url ->
                            detailAdapterListener?.onEmbeddedVideoPlay()
                            UVP.isVideoDone = false
                            webview.loadUrl(url)
                            uvpPlaceholderImg.visibility = View.GONE
                            uvpPlaceholderTitle.visibility = View.GONE
                            uvpPlaceholderGradient.visibility = View.GONE
                            uvpPlaceholderPlayBtn.visibility = View.GONE
                        }

                    }
                }
            }
        }
    }

    override fun onPageFinishedLoading(
        position: Int,
        view: View,
        bottom: Int,
    ) {
    }

    class NewsDetailTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(R.id.news_detail_textview)
    }

    class NewsDetailImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val detailImage: ImageView = itemView.findViewById(R.id.news_detail_iv)
        val descriptionTv: TextView = itemView.findViewById(R.id.news_detail_image_descr_tv)
    }

    /**
     * Holds no view references, because ARTICLE binding casts itemView to TextView directly.
     */
    class NewsDetailArticleViewHolder(itemView: TextView) : RecyclerView.ViewHolder(itemView)

    class NewsDetailHtmlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val webview: NewsDetailWebView = itemView.findViewById(R.id.news_detail_webview)
        val root: ConstraintLayout = itemView.findViewById(R.id.news_detail_webview_root)
    }

    /**
     * Pairs the UVP WebView with the four placeholder views, which stay visible until a tap starts
     * playback.
     */
    class NewsDetailUvpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val webview: WebView = itemView.findViewById(R.id.news_detail_uvp_webview)
        val uvpPlaceholderImg: ImageView = itemView.findViewById(R.id.news_detail_uvp_static_img)
        val uvpPlaceholderTitle: TextView = itemView.findViewById(R.id.news_detail_uvp_static_title)
        val uvpPlaceholderGradient: ImageView = itemView.findViewById(R.id.news_detail_uvp_static_gradient)
        val uvpPlaceholderPlayBtn: ImageView = itemView.findViewById(R.id.news_detail_uvp_play_btn)
        val root: ConstraintLayout = itemView.findViewById(R.id.news_detail_uvp_webview_root)
    }

    /**
     * Implemented by the host. Both callbacks are made through a nullable reference, so nothing is
     * reported when no listener is set.
     */
    interface NewsDetailAdapterListener {
        fun onArticleShortcodeClick(id: String)
        fun onEmbeddedVideoPlay()
    }
}
