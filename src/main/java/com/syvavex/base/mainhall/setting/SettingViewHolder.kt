/*
 * Binds one settings row. A row with a title shows a switch tied to a boolean preference, and a
 * row with no title is shown blank with its switch hidden. The title is read as a resource
 * reference and compared with the fingerprint label. A match sends the row down the biometric
 * path, where switch clicks go to a callback supplied by the caller.
 */
package com.syvavex.base.mainhall.setting

import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.preferences.SettingPreferences

class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val resTitleFingerPrint = itemView.resources.getString(R.string.preferences_fingerprint)

    fun bind(
        item: SettingItemModel,
        isNeedShowFingerPrintCheckBox: Boolean,
        biometricCallback: (checkBox: Switch) -> Unit
    ) {
        item.title?.let { resStr ->
            itemView.findViewById<Switch>(R.id.checkbox).visibility = View.VISIBLE
            // The title is expected as "@<number>". The "@" is stripped and the rest is parsed as
            // a resource id, so a non-numeric remainder throws NumberFormatException.
            val id =
                itemView.resources.getString(Integer.parseInt(resStr.removePrefix("@"))) // @string/lock -> getResources().getString(R.string.lock);
            itemView.findViewById<TextView>(R.id.textPreferences).text = id
            // The branch is chosen by the resolved text, not by the item key.
            if (id == resTitleFingerPrint) {
                showItemBiometric(
                    isNeedShowFingerPrintCheckBox,
                    biometricCallback
                )
            } else {
                // For titled rows other than fingerprint, key and defaultBoolean must be non-null,
                // or the !! throws.
                itemView.findViewById<Switch>(R.id.checkbox).isChecked =
                    SettingPreferences.instance.getBoolean(item.key!!, item.defaultBoolean!!)
                // The listener receives the switch itself, and findViewById matches the view's own
                // id, so it reads the already toggled state and saves it.
                itemView.findViewById<Switch>(R.id.checkbox).setOnClickListener {
                    SettingPreferences.instance.saveBoolean(
                        item.key!!, it.findViewById<Switch>(R.id.checkbox).isChecked
                    )
                }
            }

        } ?: run {
            // This resets a recycled holder so it shows no stale title or switch.
            itemView.findViewById<TextView>(R.id.textPreferences).text = ""
            itemView.findViewById<Switch>(R.id.checkbox).visibility = View.GONE
        }
    }

    private fun showItemBiometric(
        isNeedShowFingerPrintCheckBox: Boolean,
        biometricCallback: (checkBox: Switch) -> Unit
    ) {
        // When the fingerprint option is not offered, the whole row is hidden, but the switch
        // below is still bound.
        if(! isNeedShowFingerPrintCheckBox){
            itemView.visibility = View.GONE
        }
        itemView.findViewById<Switch>(R.id.checkbox).isChecked =
            SettingPreferences.instance.useFingerprint
        // Nothing is saved here, so persisting the fingerprint choice is left to the callback.
        itemView.findViewById<Switch>(R.id.checkbox).setOnClickListener { checkBox ->
            biometricCallback(checkBox.findViewById(R.id.checkbox))
        }
    }
}
