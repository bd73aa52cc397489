/*
 * Shows the ladder rules page in a web view and gives it a back button that acts like the system
 * back press. The screen reports that it requires authorization.
 */
package com.syvavex.base.ladder.presentation.activities.rules

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.zenberel.utils.ButtonPlus

class LadderRulesActivity : BaseActivity() {
    companion object {
        /**
         * Starts the activity from the given context and returns nothing.
         */
        fun newInstance(context: Context) {
            val intent = Intent(context, LadderRulesActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_rules)

        // Setting a WebViewClient, even an empty one, makes link taps load inside this WebView
        // instead of being handed to another app.
        findViewById<WebView>(R.id.rules_content_web_view).webViewClient = object : WebViewClient() {}
        findViewById<WebView>(R.id.rules_content_web_view).loadUrl("https://games.example/ladder_rules_p.shtml")

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    override fun isAuthorizationRequires(): Boolean = true
}
