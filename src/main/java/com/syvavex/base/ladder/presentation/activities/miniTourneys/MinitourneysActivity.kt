package com.syvavex.base.ladder.presentation.activities.miniTourneys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.syvavex.base.BaseActivity
import com.syvavex.base.R

/**
 * Shows the results page of one mini-tourney, given by its URL.
 */
class MinitourneysActivity : BaseActivity() {
    companion object {
        private const val EXTRA_URL = "url"

        fun newInstance(context: Context, url: String) {
            val intent = Intent(context, MinitourneysActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_layout)

        val webView = findViewById<WebView>(R.id.webview)
        // Links followed from the results page stay inside this WebView.
        webView.webViewClient = object : WebViewClient() {}
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    override fun isAuthorizationRequires(): Boolean = true
}
