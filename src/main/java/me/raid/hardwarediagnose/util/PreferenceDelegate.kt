/*
 * Backs a Kotlin delegated property with a SharedPreferences entry under a fixed key, choosing the
 * getter or putter by the runtime type of the default or of the written value.
 */
package me.raid.hardwarediagnose.util

import android.content.SharedPreferences

import kotlin.reflect.KProperty

class PreferenceDelegate<T>(
        private val sp: Lazy<SharedPreferences>,
        private val name: String,
        private val defaultValue: T
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>) = readPreference(name, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        writePreference(name, value)
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun <T> readPreference(name: String, fallback: T): T =
            sp.value.run {
                // A null default, or one that is not Long, Float, Int, String or Boolean, reaches
                // the else branch and throws.
                return (when (fallback) {
                    is Long -> getLong(name, fallback)
                    is Float -> getFloat(name, fallback)
                    is Int -> getInt(name, fallback)
                    is String -> getString(name, fallback)
                    is Boolean -> getBoolean(name, fallback)
                    else -> throw IllegalArgumentException("This type can be saved into Preferences")
                }) as T
            }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun <U> writePreference(name: String, value: U) {
        // apply() updates memory at once and writes to disk asynchronously, so no success result
        // is returned.
        sp.value.edit().run {
            when (value) {
                is Long -> putLong(name, value)
                is Float -> putFloat(name, value)
                is Int -> putInt(name, value)
                is String -> putString(name, value)
                is Boolean -> putBoolean(name, value)
                else -> throw IllegalArgumentException("This type can be saved into Pref erences")
            }.apply()
        }
    }
}
