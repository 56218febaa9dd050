/*
 * Dialog button handler that calls cancel on the given RebootManager for any click.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.content.DialogInterface

class CancelClickListener(private val manager: RebootManager) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        manager.cancel()
    }
}
