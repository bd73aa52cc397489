/*
 * Shows the settings screen as a list built from the preferences XML resource, with a button that
 * opens the tile settings screen. onCreate first starts a Remote Config fetch. It then parses the
 * XML into SettingItemModel entries and hands the list to SettingRecyclerAdapter, together with
 * whether a fingerprint switch should be offered. When that switch is toggled, the adapter passes
 * it back here. Turning it on opens the biometric dialog, and the stored preference is set only on
 * success. Turning it off or an authentication error clears it.
 */
package com.syvavex.base.mainhall.setting

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.widget.Button
import android.widget.Switch

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.helpers.BiometricHelper
import com.syvavex.base.httpserver.HTTPClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.android.synthetic.main.activity_preferences.*

import org.xmlpull.v1.XmlPullParser

open class PreferencesActivity : BaseActivity() {

    private val biometricHelper = BiometricHelper(this)

    /**
     * Holds the Switch from the last adapter callback so that onAuthenticationError can uncheck
     * it, and stays null until the first toggle.
     */
    private var switch: Switch? = null
    private val itemList: MutableList<SettingItemModel> = ArrayList()
    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        // Hardware volume keys on this screen adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // The Remote Config instance must exist before setRecyclerView, because
        // isNeedShowFingerPrintCheckBox reads from it. The fetch started here is asynchronous, so
        // that read sees default or previously activated values.
        setFirebaseRemoteConfig()
        parseXML()
        setRecyclerView()
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.tileSet).setOnClickListener {
            val intent = Intent(this, MadjongTileSettingPreferensActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Drops the first parsed entry, and this throws if parseXML added none.
        itemList.removeAt(0)
        recyclerView.adapter = SettingRecyclerAdapter(itemList, isNeedShowFingerPrintCheckBox()) {
            switch = it
            launchBiometric(it.isChecked)
        }

    }

    private fun parseXML() {
        val parser = resources.getXml(R.xml.preferences)
        // Walks every parse event, and only start tags that carry attributes produce an item, with
        // attributes read by position rather than by name.
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                if (parser.attributeCount > 0) {
                    // Attributes are taken as key, title and default value at indices 0, 1 and 2,
                    // and a tag whose first attribute is empty becomes an all-null item.
                    if (parser.getAttributeValue(0) != "") {
                        val key = parser.getAttributeValue(0)
                        val title = parser.getAttributeValue(1)
                        val defaultValue = parser.getAttributeValue(2)
                        // toBoolean gives true only for "true" in any letter case, so any other
                        // text, for example "1", gives false.
                        val itemBoolean = defaultValue.toBoolean()
                        val item = SettingItemModel(key, title, itemBoolean)
                        itemList.add(item)
                    } else {
                        val item = SettingItemModel(null, null, null)
                        itemList.add(item)
                    }
                }
            }
            // next must advance on every pass, otherwise eventType never changes and the loop
            // never ends.
            parser.next()
        }
    }

    private fun launchBiometric(isChecked: Boolean) {
        if (isChecked)
            // The preference is not set here and becomes true only in onAuthenticationSuccessful.
            biometricHelper.showDialog(false)
        else
            SettingPreferences.getInstance().useFingerprint = false
    }

    private fun isNeedShowFingerPrintCheckBox(): Boolean {
        // Reads the remote flag as false when the config instance is missing.
        val fingerprintFunclionality = mFirebaseRemoteConfig != null && mFirebaseRemoteConfig!!.getBoolean("fingerprint_functionality")

        val fingerprintManageCompat = FingerprintManagerCompat.from(this)
        // All four conditions must hold: fingerprint hardware is present, the remote flag is on,
        // the player is not a guest, and the player is not logged in through a social account.
        return fingerprintManageCompat.isHardwareDetected
                && fingerprintFunclionality
                && !HTTPClient.getInstance().isGuestPlayer
                && !LoginPreference.getInstance().isLoginWithSocial
    }

    private fun setFirebaseRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig?.run {
            setDefaults(R.xml.remote_config_defaults)
        }

        // fetch(0) requests values with a zero cache expiration, so cached values are not reused.
        val updateFetch = mFirebaseRemoteConfig?.fetch(0)
        // Passing the activity ties the listener to its lifecycle. Fetched values take effect only
        // after activate, so they reach later reads but not the list already built.
        updateFetch?.addOnCompleteListener(this, OnCompleteListener<Void> { task ->
            if (task.isSuccessful) {
                // Once the config is successfully fetched it must be activated before newly fetched
                // values are returned.
                mFirebaseRemoteConfig?.activate()
            }
        })
    }

    fun onAuthenticationSuccessful() {
        SettingPreferences.getInstance().useFingerprint = true
    }

    fun onAuthenticationError() {
        switch?.isChecked = false
        SettingPreferences.getInstance().useFingerprint = false
    }
}
