/*
 * Reads a color resource against the context's theme where the API level allows it, and converts
 * dp to whole pixels.
 */
package com.syvavex.base.utils

import android.content.Context
import android.os.Build

object ViewUtils {

    fun getThemedColor(context: Context, res: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(res, context.theme)
        } else {
            context.resources.getColor(res)
        }
    }

    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // The cast truncates, so 3 dp at density 1.5 gives 4.5, returned as 4.
        return (dp * density).toInt()
    }
}
