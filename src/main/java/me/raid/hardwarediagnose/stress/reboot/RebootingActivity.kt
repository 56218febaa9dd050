/*
 * Transparent screen that shows the state of the reboot session held by the App's RebootManager.
 * While reboots remain, it shows a countdown dialog that leads to the next reboot. Once the count
 * is reached, it shows a summary instead. Closing either dialog finishes the activity, and with no
 * session the activity finishes at once.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import java.util.concurrent.TimeUnit
import me.raid.hardwarediagnose.App

class RebootingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.TRANSPARENT)
        val rebootManager = (application as App).rebootManager
        val sessionInfo = rebootManager.getSessionInfo()
        if (sessionInfo != null) {
            // With times set to 3, rebootedTimes 0 to 2 show the countdown, and 3 or more show the
            // summary.
            if (sessionInfo.rebootedTimes < sessionInfo.config.times) {
                // The dialog cannot be dismissed by back or an outside tap, so only its buttons or
                // the countdown end it.
                val dialog = AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("重启测试")
                        .setMessage("")
                        .setPositiveButton("马上重启", RebootClickListener(rebootManager))
                        .setNegativeButton("取消", CancelClickListener(rebootManager))
                        .create()

                dialog.setOnShowListener(CountdownListener(sessionInfo, dialog, rebootManager))
                dialog.setOnDismissListener { finish() }
                dialog.show()
            } else {
                // Elapsed time is truncated to whole minutes since startTime; 150000 ms shows as
                // 2.
                val dialog = AlertDialog.Builder(this)
                        .setTitle("重启测试")
                        .setMessage("重启${sessionInfo.rebootedTimes}次完毕" +
                                "\n耗时${TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - sessionInfo.startTime)} min")
                        .setPositiveButton("好的", OkClickListener)
                        .create()

                dialog.setOnDismissListener { finish() }

                dialog.show()
            }
        } else {
            finish()
        }
    }
}
