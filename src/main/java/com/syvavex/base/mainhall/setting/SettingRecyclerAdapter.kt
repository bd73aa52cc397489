/*
 * Binds each SettingItemModel to an inflated preference row, giving every row the same fingerprint
 * flag and the callback that receives that row's Switch.
 */
package com.syvavex.base.mainhall.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class SettingRecyclerAdapter(private var itemList: List<SettingItemModel>?,
                             private val isNeedShowFingerPrintCheckBox: Boolean,
                             private val biometricCallback:(Switch)->Unit)
    : RecyclerView.Adapter<SettingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_preferences_item, parent, false)

        return SettingViewHolder(itemView)
    }

    override fun getItemCount(): Int = itemList?.size ?: 0

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        // When itemList is null, getItemCount returns 0, so binding is never requested and this
        // throw is not reached.
        val item = itemList?.get(position) ?: throw NullPointerException()
        holder.bind(item,isNeedShowFingerPrintCheckBox, biometricCallback)
    }
}
