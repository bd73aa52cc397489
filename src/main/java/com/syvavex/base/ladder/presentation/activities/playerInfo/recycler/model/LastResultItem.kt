/*
 * Recent result row whose isHeader flag switches it to the header cell layout.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

import android.graphics.Bitmap

data class LastResultItem(val text: String, val image: Bitmap?, val isHeader: Boolean = false) : Item()
