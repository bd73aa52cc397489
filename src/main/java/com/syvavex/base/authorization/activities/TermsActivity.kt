/*
 * Shows the terms page in a WebView with JavaScript turned off, and keeps the play button disabled
 * until the agreement box is checked. Pressing play reads a table id and an invite flag from the
 * launching intent. It then asks the client's data provider to accept the invite or join the table
 * in play mode, passing a callback that opens a progress dialog. That dialog stays until the
 * client listener, registered in onCreate and removed in onDestroy, reports it may close.
 */
package com.syvavex.base.authorization.activities

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.listeners.TCPClientEventListener
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.Log

class TermsActivity : BaseActivity() {

    /**
     * Read once when the activity is constructed; if it is null, the listener, invite and join
     * calls all do nothing.
     */
    private val client: TCPClient? = connectManager.tcpClient
    val dataProvider = client?.dataProvider
    private var dialogHelper: DialogHelper? = null

    /**
     * Clearing dialogHelper after hiding lets a later showProgressDialog create a fresh dialog.
     */
    private val eventListener = object : TCPClientEventListener {
        override fun canCloseProgressDialog() {
            dialogHelper?.hideDialog()
            dialogHelper = null
        }
    }

    companion object {
        const val INTENT_EXTRA_TABLE_ID = "table_id"
        const val INTENT_EXTRA_IS_INVITE = "is_invite"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.terms)

        client?.apply {
            registerOnEventListener(eventListener)
        }
        setOnClickListener()

        val checkBox = findViewById<CheckBox>(R.id.agreeCheckbox)

        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val playButton = findViewById<Button>(R.id.playButton)
                if (playButton != null) {
                    playButton.isEnabled = isChecked
                }
            }
        }

        val webView = findViewById<WebView>(R.id.terms)

        if (webView != null) {
            val webSettings = webView.settings
            if (webSettings != null) {
                webSettings.javaScriptEnabled = false
            }
        }

        webView?.loadUrl("https://terms-host.example/wp/terms.html")
    }

    override fun isAuthorizationRequires() = true

    private fun setOnClickListener() {
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.playButton).setOnClickListener {
            // -1 marks a missing extra, and the check below turns it into a crash instead of a
            // join request.
            val tableId = intent?.getIntExtra(INTENT_EXTRA_TABLE_ID, -1) ?: -1
            val isInvite = intent?.getBooleanExtra(INTENT_EXTRA_IS_INVITE, false) ?: false
            if (tableId == -1) {
                throw RuntimeException("You must pass INTENT_EXTRA_TABLE_ID param while starting " + this@TermsActivity.javaClass)
            }

            if (isInvite) {
                dataProvider?.acceptInvite(this@TermsActivity, tableId, true) {
                    showProgressDialog()
                }
            } else {
                Log.d(TermsActivity::class.java.simpleName, "call joinTable from Terms Activity")
                dataProvider?.joinTable(this@TermsActivity, tableId, SendMessageHelper.JoinMode.PLAY, true) {
                    showProgressDialog()
                }
            }
        }
    }

    fun showProgressDialog() {
        // The null check keeps repeated callbacks from stacking several progress dialogs.
        if (dialogHelper == null) {
            dialogHelper = DialogHelper(this)
            dialogHelper?.showProgressDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        dialogHelper?.hideDialog()
        client?.unregisterOnEventListener(eventListener)
    }

    override fun onResume() {
        super.onResume()

        // Resetting both views makes the user agree again each time the screen returns. The button
        // is disabled directly because the checkbox listener only runs when the checked state
        // actually changes.
        findViewById<CheckBox>(R.id.agreeCheckbox)?.isChecked = false
        findViewById<Button>(R.id.playButton)?.isEnabled = false
    }
}
