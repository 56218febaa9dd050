package me.raid.hardwarediagnose.widget

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Made by a holder's companion: inflates the holder's layout into [parent] and wraps it.
 */
interface ViewHolderFactory {
    /**
     * Returns Any, so each caller casts to the holder type it expects.
     */
    fun createHolder(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean = false): Any
}
