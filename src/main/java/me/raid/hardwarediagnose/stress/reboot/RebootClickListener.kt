/*
 * Dialog button handler that asks the given RebootManager to reboot as soon as it is clicked.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.content.DialogInterface

class RebootClickListener(private val manager: RebootManager) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        manager.reboot()
    }
}
