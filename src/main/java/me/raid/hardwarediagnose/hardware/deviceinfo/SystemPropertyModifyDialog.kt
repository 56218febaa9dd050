package me.raid.hardwarediagnose.hardware.deviceinfo

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.EditText
import me.raid.hardwarediagnose.util.SystemProps

/**
 * Edits one system property: shows its value, and 确定 writes the text through SystemProps.
 */
class SystemPropertyModifyDialog(context: Context, key: String) : AlertDialog(context) {
    init {
        // The value is read once, when the dialog is built. A later change elsewhere is not shown.
        val input = EditText(context).apply { setText(SystemProps.getProperty(key)) }
        setTitle(key)
        setView(input)
        setButton(BUTTON_POSITIVE, "确定") { _, _ -> SystemProps.setProperty(key, input.text.toString()) }
        // Cancel writes nothing; the button only closes the dialog.
        setButton(BUTTON_NEGATIVE, "取消") { _, _ -> }
    }
}
