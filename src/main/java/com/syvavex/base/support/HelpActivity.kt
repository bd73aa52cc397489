/*
 * Shows the help screen with the app version, a title, a back button and a list of help topics.
 * Tapping a topic opens a web page or another screen. createListMenuHelp builds the labels from
 * string resources, and the click callback matches the tapped label against those same resources.
 * Because of that, adding a topic means changing both places.
 */
package com.syvavex.base.support

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.ui.navigators.ActivityNavigator

class HelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // The safe call leaves the label untouched if this layout has no version view.
        findViewById<TextView>(R.id.tvVersionName)?.text = "v."+ BaseApplication.instance.versionName

        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.help)

        setRecyclerView()
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }
    }

    private fun setRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // The callback receives the tapped label text. Labels are dispatched by string equality
        // with getString, so a label with no matching branch falls into the empty else and does
        // nothing.
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            HelpRecyclerAdapter(createListMenuHelp()) {
                when (it) {
                    getString(R.string.how_to_start_playing) -> {
                        ActivityNavigator(this).startWebViewActivity(
                            "http://boardgames.example/mahjong_app.shtml"
                        )
                    }
                    getString(R.string.variations) -> {
                        ActivityNavigator(this).startWebViewActivity(
                            "http://boardgames.example/majong_variations.shtml"
                        )
                    }
                    getString(R.string.bots_algorithm) -> {
                        ActivityNavigator(this).startWebViewActivity(
                            "http://boardgames.example/mahjong_bots_ai_algorithm.shtml"
                        )
                    }
                    getString(R.string.contact_us) -> ActivityNavigator(this).startContactUsActivity()
                    getString(R.string.referral) -> {
                        ActivityNavigator(this).startReferralActivity()
                    }
                    getString(R.string.privacy_and_security) -> {
                        ActivityNavigator(this).startWebViewActivity(
                            "https://www.playclub.example/privacy2.html?lang=%s")
                    }
                    else -> {
                    }
                }
            }
    }

    /**
     * Entries appear in the order added. For a guest the list holds five entries, and for a
     * logged-in player it holds six.
     */
    private fun createListMenuHelp(): MutableList<String> {
        val list = mutableListOf<String>()
        list.add(getString(R.string.how_to_start_playing))
        list.add(getString(R.string.variations))
        list.add(getString(R.string.bots_algorithm))
        list.add(getString(R.string.contact_us))
        // referral is offered only to a logged-in player
        if (getConnectManager().tcpClient?.dataProvider?.currentPlayer != null)
        // Without braces, only this add is conditional. The privacy entry below is always added.
        list.add(getString(R.string.referral))
        list.add(getString(R.string.privacy_and_security))
        return list
    }

    private fun exists(fileName: String): Boolean {
        // Matches by substring against asset names under help/en. The !! throws if the asset
        // listing returns null.
        return assets.list("${"help"}/${"en"}")!!.find { it.contains(fileName) } != null
    }

    /**
     * The help screen opens without requiring sign-in.
     */
    override fun isAuthorizationRequires() = false

}
