/*
 * Shows a terms page in a WebView and lets the user join a table only after ticking an agreement
 * box. Tapping play reads a table id and an invite flag from the launching intent. It then either
 * accepts the invite or joins the table in play mode through the data provider, whose callback
 * opens a progress dialog. The dialog closes when the TCP client fires canCloseProgressDialog on
 * the listener, which is registered in onCreate and unregistered in onDestroy.
 */
package com.syvavex.base.authorization

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.listeners.TCPClientEventListener
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.network.TCPClient
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.Log

class TermsActivity : BaseActivity()
{
    override fun isAuthorizationRequires(): Boolean = true

    companion object
	{
		const val INTENT_EXTRA_TABLE_ID = "table_id"
		const val INTENT_EXTRA_IS_INVITE = "is_invite"
	}

    private var dialogHelper: DialogHelper? = null
	/**
	 * These are read once at construction; if the connect manager has no TCP client, both stay
	 * null and every call through them is skipped.
	 */
	private val client: TCPClient? = getConnectManager().tcpClient
	private val dataProvider: DataProvider? = client?.dataProvider

    private val eventListener: TCPClientEventListener = object : TCPClientEventListener {
		override fun canCloseProgressDialog() {
			// Clearing the field lets showProgressDialog create a fresh dialog later, since it
			// only builds one while the field is null.
			dialogHelper?.hideDialog()
			dialogHelper = null
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.terms)
		client?.registerOnEventListener(eventListener)

		setOnClickListener()

		// The checkbox is the only thing that enables play, and unticking it disables play again.
		findViewById<CheckBox>(R.id.agreeCheckbox)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
			override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
				findViewById<Button>(R.id.playButton)?.isEnabled = isChecked
			}
		})

		findViewById<WebView>(R.id.terms)?.settings?.javaScriptEnabled = false
		findViewById<WebView>(R.id.terms)?.loadUrl("https://boardgames.example/wp/terms.html")
	}

	private fun setOnClickListener() {
		findViewById<Button>(R.id.cancelButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				finish()
			}
		})

		findViewById<Button>(R.id.playButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// A missing extra gives -1, which is rejected just below.
				val tableId = intent?.getIntExtra(INTENT_EXTRA_TABLE_ID, -1) ?: -1
				val isInvite = intent?.getBooleanExtra(INTENT_EXTRA_IS_INVITE, false) ?: false

				// Without a table id, the tap crashes the activity with a RuntimeException naming
				// this class, and no request is sent.
				if (tableId == -1)
					throw RuntimeException("You must pass " +
							"INTENT_EXTRA_TABLE_ID param while " +
							"starting ${this@TermsActivity.javaClass}")

				if (isInvite) {
					// The trailing lambda shows the progress dialog; acceptInvite decides when it
					// runs.
					dataProvider?.acceptInvite(this@TermsActivity, tableId, true) {
						showProgressDialog()
					}
				} else {
					Log.d(this@TermsActivity.javaClass.simpleName, "call joinTable from Terms Activity")
					dataProvider?.joinTable(this@TermsActivity, tableId,
							SendMessageHelper.JoinMode.PLAY, true) {
						showProgressDialog()
					}
                }
            }
        })
    }

    private fun showProgressDialog()
    {
        // This guard keeps a second dialog from stacking if the callback fires again before the
        // server event closes the first one.
        if (dialogHelper == null)
        {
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
		// The agreement resets each time the screen returns to the foreground, so the user must
		// tick it again before play is enabled.
		findViewById<CheckBox>(R.id.agreeCheckbox)?.isChecked = false
		findViewById<Button>(R.id.playButton)?.isEnabled = false
	}
}
