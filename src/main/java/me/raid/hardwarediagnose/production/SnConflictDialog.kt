/*
 * Shows the result of an SN conflict check in a dialog and passes each of its three button clicks
 * to a callback the caller supplies. The caller builds the dialog with the server response,
 * assigns sendAction, modifyAction and cancelAction, then shows it. onCreate wires the views, and
 * formatUploadInfo turns the response's user and upload time into the info line.
 */
package me.raid.hardwarediagnose.production

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SnConflictDialog(
        context: Context,
        private val response: ServerApi.CheckSnConflictResponse
) : AppCompatDialog(context) {

    /**
     * Stays null until the caller assigns it, and a click while it is null does nothing; no button
     * closes the dialog by itself.
     */
    var sendAction: (() -> Unit)? = null

    var modifyAction: (() -> Unit)? = null

    var cancelAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sn_conflict)
        findViewById<Toolbar>(R.id.bar)!!.apply {
            title = "SN码检查结果"
        }

        response.info?.let { info ->
            findViewById<TextView>(R.id.tv_info)!!.text = formatUploadInfo(info)
        }

        findViewById<Button>(R.id.btn_cancel)!!.setOnClickListener { cancelAction?.invoke() }
        findViewById<Button>(R.id.btn_send)!!.setOnClickListener { sendAction?.invoke() }
        findViewById<Button>(R.id.btn_modify)!!.setOnClickListener { modifyAction?.invoke() }
    }

    private fun formatUploadInfo(info: ServerApi.CheckSnConflictResponse.Info): String {
        val userId = info.userId
        val uploadTime = info.uploadTime
        // The line needs both fields; if either is null, the text view gets an empty string.
        return if (userId != null && uploadTime != null) {
            val date = Date(uploadTime)
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return "已经由 $userId 于 ${formatter.format(date)} 上传"
        } else {
            ""
        }
    }
}
