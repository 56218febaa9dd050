package me.raid.hardwarediagnose.widget

import android.content.DialogInterface
import android.support.v4.app.DialogFragment
import android.view.View

/**
 * Base of the app's dialog fragments: runs one callback whenever the dialog is dismissed, and offers
 * requireView(), which the support library's Fragment does not have.
 */
open class BaseDialogFragment : DialogFragment() {

    private var onDismissListener: ((DialogInterface?) -> Unit)? = null

    /** Replaces the callback set before; it runs after every dismissal, whatever closed the dialog. */
    fun setOnDismissListener(listener: (DialogInterface?) -> Unit) {
        onDismissListener = listener
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The fragment's own dismiss handling runs before the callback.
        super.onDismiss(dialog)
        onDismissListener?.invoke(dialog)
    }

    /**
     * Throws when the view is not created yet or already destroyed, where the view property would
     * give null.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
}
