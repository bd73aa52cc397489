/*
 * Lets the player share a referral link built with Firebase Dynamic Links. Tapping the share
 * button logs a share_start analytics event and then builds the link. The current player from the
 * connection manager goes into the deep link. The Android and iOS store details come from the raw
 * JSON resource app_store_id, picked by matching this app's package name. The link is sent as
 * plain text through the system share sheet, with a broadcast to ShareReceiver attached where the
 * platform supports it.
 */
package com.syvavex.base.mainhall

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ShareReceiver
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

class ReferralActivity : BaseActivity() {

    companion object {
        private const val LINK = "https://www.games.example/?pal="
        private const val DOMAIN_PREFIXES = "https://referral.example"
    }

    override fun isAuthorizationRequires(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        setOnClickListener()
    }

    private fun setOnClickListener() {
        // Analytics is logged before the share sheet opens, so the event fires even if the user
        // then cancels the share.
        findViewById<Button>(R.id.shareButton).setOnClickListener {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString("share_open", "Click share button")
            firebaseAnalytics.logEvent("share_start", params)
            startShareReceiver()
        }
    }

    private fun startShareReceiver() {
        // The link is rebuilt on every tap, which includes reading and parsing the JSON resource
        // on the main thread.
        val longLink = createDeepUri()
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, longLink.toString())
            putExtra(Intent.EXTRA_SUBJECT, "My referral's link")
            type = "text/plain"
        }
        // The createChooser overload that takes an IntentSender exists only from API 22, so older
        // devices get the plain send intent without the ShareReceiver callback.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val receiver = Intent(this, ShareReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every tap
            // instead of creating a new one.
            val pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT)
            val shareIntent = Intent.createChooser(sendIntent, "Application", pendingIntent.intentSender)

            startActivity(shareIntent)
        } else {
            startActivity(sendIntent)
        }
    }

    private fun createDeepUri(): Uri {
        // Any step of this chain may be null, and string concatenation below then appends the text
        // null to the link.
        val currentPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer
        // find returns the first entry whose android field equals this app's package name, and
        // that entry's iOS bundle and App Store id go into the link.
        val packageModel = parseJson()!!.find { it.android == application.packageName }
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(LINK + currentPlayer))
                .setDomainUriPrefix(DOMAIN_PREFIXES)
                // Open links with this app on Android
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder(packageModel!!.android).build())
                .setIosParameters(DynamicLink.IosParameters.Builder(packageModel.ios).
                        setAppStoreId(packageModel.appStoreId).build())
                .buildDynamicLink()

        // buildDynamicLink assembles the long link locally with no network call, so the URI is
        // available at once.
        return dynamicLink.uri
    }

    private fun parseJson(): Array<PackageModel>? {
        val json = readJson()
        return Gson().fromJson(json, Array<PackageModel>::class.java)
    }

    /**
     * Reads the raw resource in 1024-char chunks, decoding it as UTF-8, and use closes the stream
     * even if reading throws.
     */
    private fun readJson(): String {
        val inputStream: InputStream = resources.openRawResource(R.raw.app_store_id)
        val writer: Writer = StringWriter()
        val buffer = CharArray(1024)
        inputStream.use { `is` ->
            val reader: Reader = BufferedReader(InputStreamReader(`is`, "UTF-8"))
            var n: Int
            // read returns -1 at end of stream, and any other value n is the count of chars just
            // filled, so only buffer[0, n) is written.
            while (reader.read(buffer).also { n = it } != -1) {
                writer.write(buffer, 0, n)
            }
        }
        return writer.toString()
    }

    /**
     * Shape of each element of the JSON array, and Gson matches the keys android, ios and
     * appStoreId to these fields by name.
     */
    class PackageModel(val android: String, val ios: String, val appStoreId: String)

}
