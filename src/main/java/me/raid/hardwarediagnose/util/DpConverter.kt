/*
 * Converts dp to pixels using screen density, adding 0.5 before truncating.
 */
package me.raid.hardwarediagnose.util

import android.content.Context

class DpConverter(private val context: Context) {
    fun dpToPx(dp: Int, context: Context): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    }


}
