/*
 * Dialog button handler that does nothing; tapping the button only lets the dialog close.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.content.DialogInterface

object OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // No op.
    }
}
