package me.raid.hardwarediagnose.widget

import android.support.v7.widget.Toolbar
import android.view.View

/**
 * The title bar of a dialog (the view with id bar).
 */
class ToolbarLayout(view: View?) {
    /**
     * Fails at construction when the view is null or not a Toolbar.
     */
    val toolbar: Toolbar = view as Toolbar
}
