/*
 * Creates its WebView in code with JavaScript on and destroys it when the activity ends; without
 * the extra, the view stays blank.
 */
package com.calbedex.android_sdk.ui.view

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The in-app browser: shows the page given in the "extra_url" extra.
 */
class WebViewActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            // A plain WebViewClient keeps followed links inside this view instead of handing them
            // to another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
        }
        setContentView(webView)
        intent.getStringExtra("extra_url")?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
