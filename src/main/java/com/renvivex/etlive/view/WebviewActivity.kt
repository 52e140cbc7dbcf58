package com.renvivex.etlive.view

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.renvivex.etlive.R

/**
 * Legal pages from the Settings screen: shows the page whose address comes in the "URL" extra.
 */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val webView: WebView = findViewById(R.id.webview_page)
        // Links followed inside the page open here rather than in a browser.
        webView.webViewClient = WebViewClient()
        // Without a "URL" extra nothing is loaded and the WebView stays empty. No error is shown.
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
