/*
 * Binds a last-result row: the text always comes from the item, and the image view either shows
 * the item's bitmap or is hidden when the item has none.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem

class PlayerLastGameViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {
    override fun setData(item: Item) {
        // The cast makes this call resolve to the private LastResultItem overload instead of
        // calling itself again; any other Item type throws.
        setData(item as LastResultItem)
    }

    private fun setData(item: LastResultItem) {
        val text: TextView = view.findViewById(R.id.text)
        text.text = item.text

        if (item.image != null) {
            view.findViewById<ImageView>(R.id.image).setImageBitmap(item.image)
            val image: ImageView = view.findViewById(R.id.image)
            image.visibility = View.VISIBLE
        } else {
            // GONE frees the image's layout space and also hides an image left on a recycled row
            // by an earlier item.
            view.findViewById<ImageView>(R.id.image)?.visibility = View.GONE
        }
    }
}
