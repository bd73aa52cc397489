/*
 * Fills the current player's account details screen: onCreate inflates the layout, sets the header
 * title, then initData reads the player from the connection manager's TCP client data provider.
 * Each labelled row goes through setItemData, which sets the label and shows the value or an
 * unknown string when it is null. Only name, avatar, status and country come from the player;
 * every other row is passed null and shows unknown. isAuthorizationRequires returns false.
 */
package com.syvavex.base.manageaccount

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.model.Player

class PlayerInformationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_account_information)

        val headerTitle: TextView = findViewById<TextView>(R.id.headerTitle)
        headerTitle.text = getString(R.string.player_information)

        // initData must run after setContentView, because its findViewById lookups need the
        // inflated layout.
        initData()
    }


    private fun initData() {
        // A missing TCP client, data provider or player leaves me null, so status and country show
        // unknown and the name is blank.
        val me: Player? = connectManager.tcpClient?.dataProvider?.currentPlayer

        val playerName: TextView = findViewById<TextView>(R.id.playerName)
        playerName.text = me?.name
        this.setAvatar(me)

        val firstNameView = findViewById<View>(R.id.firstName)
        this.setItemData(firstNameView, R.string.first_name, null)

        val lastNameView = findViewById<View>(R.id.lastName)
        this.setItemData(lastNameView, R.string.last_name, null)

        val birthdayView = findViewById<View>(R.id.birthday)
        this.setItemData(birthdayView, R.string.birthday, null)

        val genderView = findViewById<View>(R.id.gender)
        this.setItemData(genderView, R.string.gender, null)

        val statusView = findViewById<View>(R.id.status)
        this.setItemData(statusView, R.string.status, me?.status)

        val emailView = findViewById<View>(R.id.email)
        this.setItemData(emailView, R.string.email_information, null)

        val phoneView = findViewById<View>(R.id.phone)
        this.setItemData(phoneView, R.string.phone_information, null)

        val countryView = findViewById<View>(R.id.country)
        this.setItemData(countryView, R.string.country, me?.country)

        val cityView = findViewById<View>(R.id.city)
        this.setItemData(cityView, R.string.city, null)

        val aboutView = findViewById<View>(R.id.about)
        this.setItemData(aboutView, R.string.about, null)
    }


    /**
     * The row view must contain TextViews with ids description and data; for example a null
     * country gives the country label beside the unknown string.
     */
    private fun setItemData(view: View, descriptionString: Int, dataString: String?) {
        val description: TextView = view.findViewById<TextView>(R.id.description)
        description.text = getString(descriptionString)

        val data: TextView = view.findViewById<TextView>(R.id.data)
        data.text = if (dataString != null) dataString else getString(R.string.unknown)
    }


    private fun setAvatar(me: Player?) {
        val avatar: Bitmap? = me?.getAvatar(Player.AvatarSize.BIG)
        val avatarDrawable = BitmapDrawable(this.getResources(), avatar)

        // The safe call skips the update when the layout has no playerAvatar view.
        findViewById<ImageView?>(R.id.playerAvatar)?.setImageDrawable(avatarDrawable)
    }


    override fun isAuthorizationRequires(): Boolean {
        return false
    }
}
