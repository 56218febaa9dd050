/*
 * Contract for views that expose a root view and react to key events.
 */
package me.raid.hardwarediagnose.hardware.keyboard

import android.view.KeyEvent
import kotlinx.android.extensions.LayoutContainer

interface KeyEventHandler : LayoutContainer {
    fun handleKeyEvent(event: KeyEvent)
}
