/*
 * A WebView that renders article content, either base64-encoded HTML or Instagram embed HTML, and
 * reports each page's laid-out bottom to a listener, tagged with the adapter position it was
 * loaded for. loadData(encodedString, position) and loadInstagram store the position before
 * loading. The WebViewClient's onPageFinished then sets captureLayoutChange, and the next layout
 * change passes the position, the view and the new bottom to pageFinishedLoadingListener once,
 * then clears the flag. URL loads offered to shouldOverrideUrlLoading go to an external
 * ACTION_VIEW activity instead of loading here. The standard load overloads are marked deprecated
 * and only delegate, so they leave the stored position unchanged.
 */
package com.renvivex.etlive.view.ui.news.details

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import timber.log.Timber

class NewsDetailWebView : WebView {
  /**
   * Adapter position of the content loaded last. It stays -1 until one of the position-taking load
   * methods runs, and the listener receives it unchanged.
   */
  private var positionInAdapter = -1
  interface OnDetailWebViewFinishedLoadingListener {
    fun onPageFinishedLoading(position: Int, view: View, bottom: Int)
  }
  
  /**
   * Called from the layout change listener, not from onPageFinished, so the reported bottom
   * reflects a layout pass that follows the finished load.
   */
  var pageFinishedLoadingListener: OnDetailWebViewFinishedLoadingListener? = null
  /**
   * Set in onPageFinished and cleared after every layout change, so only the first layout change
   * after a page finishes is reported.
   */
  private var captureLayoutChange = false
  
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // every link is opened outside of this view
        if (view != null) {
          try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          } catch (e: ActivityNotFoundException) {
            Toast.makeText(view.context, "Web app not found", Toast.LENGTH_LONG).show()
          }
        }
        // Returning true stops WebView from loading the URL itself, even when no activity could
        // handle it and only the toast was shown.
        return true
      }
    
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.let {
          Timber.tag("pageFinished").d("positionInAdapter: $positionInAdapter || view.height: ${it.height} || contentHeight: ${it.contentHeight}")
          
          // lets the layout change listener below report the next bottom
          captureLayoutChange = true
        }
      }

      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        // The error is only logged here, and super keeps WebView's default handling.
        Timber.tag("pageError").d("received webview onReceivedError for request: $request \n error: ${error?.description}")
        super.onReceivedError(view, request, error)
      }

      override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
      ) {
        Timber.tag("pageError").d("received webview onReceivedHttpError for request: $request \n error: ${errorResponse?.reasonPhrase}")
        super.onReceivedHttpError(view, request, errorResponse)
      }

      override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
      ) {
        Timber.tag("pageError").d("received webview onReceivedSslError -> error: ${error?.primaryError}")
        // The SSL error is only logged; the default handling in super decides what happens to the
        // load.
        super.onReceivedSslError(view, handler, error)
      }
    }
    
    // Runs on every layout pass. Here bottom is the view's new bottom coordinate within its
    // parent.
    addOnLayoutChangeListener { v, _, _, _, bottom, _, _, _, _ ->
      Timber.tag("pageFinished").d("positionInAdapter: $positionInAdapter || layoutChangeListener bottom $bottom")
      if(captureLayoutChange)
        pageFinishedLoadingListener?.onPageFinishedLoading(positionInAdapter, v, bottom)
      // Cleared even when no report was made, so later re-layouts stay silent until the next page
      // finishes.
      captureLayoutChange = false
    }
  }

  fun loadData( encodedString: String, positionInAdapter: Int) {
    this.positionInAdapter = positionInAdapter
    // Calling super bypasses the deprecated override below. The string must already be
    // base64-encoded HTML.
    super.loadData(encodedString, "text/html", "base64")
  }

  fun loadInstagram(html: String, positionInAdapter: Int) {
    this.positionInAdapter = positionInAdapter
    // The Instagram origin is used as the base URL so relative URLs in the embed resolve against
    // it. The text is UTF-8 and no history URL is set.
    super.loadDataWithBaseURL("https://www.instagram.com", html ,"text/html", "UTF-8", null)
  }

  @Deprecated(message = "Use loadDataWithPosition for this view to work properly",
    replaceWith = ReplaceWith(
      expression = "loadDataWithPos(data: String?, mimeType: String?, encoding: String?, positionInAdapter: Int)"
    )
  )
  /**
   * This and the overloads below pass straight through without setting positionInAdapter, so a
   * later callback reports whichever position was stored last.
   */
  override fun loadData(data: String, mimeType: String?, encoding: String?) {
    super.loadData(data, mimeType, encoding)
  }
  
  @Deprecated(message = "Use loadDataWithPosition for this view to work properly",
    replaceWith = ReplaceWith(
      expression = "loadDataWithPos(data: String?, mimeType: String?, encoding: String?, positionInAdapter: Int)"
    )
  )
  override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
    super.loadUrl(url, additionalHttpHeaders)
  }
  
  @Deprecated(message = "Use loadDataWithPosition for this view to work properly",
    replaceWith = ReplaceWith(
      expression = "loadDataWithPos(data: String?, mimeType: String?, encoding: String?, positionInAdapter: Int)"
    )
  )
  override fun loadUrl(url: String) {
    super.loadUrl(url)
  }
  
  @Deprecated(message = "Use loadDataWithPosition for this view to work properly",
    replaceWith = ReplaceWith(
      expression = "loadDataWithPos(data: String?, mimeType: String?, encoding: String?, positionInAdapter: Int)"
    )
  )
  override fun loadDataWithBaseURL(
    baseUrl: String?,
    data: String,
    mimeType: String?,
    encoding: String?,
    historyUrl: String?
  ) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
  }
}
