/*
 * Creates a PreferenceDelegate backed by the private "PERIPHERAL_TEST" SharedPreferences. The
 * lookup is wrapped in lazy, so App.instance is read only when the delegate first needs the
 * preferences.
 */
package me.raid.hardwarediagnose.util

import android.content.Context
import me.raid.hardwarediagnose.App

object PreferenceFactory {

    fun <T: Any> preference(
            name: String,
            default: T
    ): PreferenceDelegate<T> = PreferenceDelegate(lazy { App.instance.getSharedPreferences("PERIPHERAL_TEST", Context.MODE_PRIVATE)  }, name, default)

}
