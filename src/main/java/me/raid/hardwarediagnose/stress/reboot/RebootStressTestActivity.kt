/*
 * Screen where the user enters a reboot count and a countdown delay, then starts a reboot stress
 * session through the app's RebootManager. Both fields are parsed when the button is clicked. Any
 * exception from scheduling is reported with a toast.
 */
package me.raid.hardwarediagnose.stress.reboot

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_reboot_stree_test.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.rebootManager

class RebootStressTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reboot_stree_test)
        setSupportActionBar(bar)

        bindListeners()
    }

    private fun bindListeners() {
        // An empty or non-numeric field starts nothing.
        btn_reboot.setOnClickListener {
            // For example, entering 3 and 10 schedules three reboots, each preceded by a
            // ten-second countdown.
            val times = et_reboot_times.text.toString().toIntOrNull() ?: return@setOnClickListener
            val delay = et_reboot_delay.text.toString().toLongOrNull() ?: return@setOnClickListener
            performReboot(times, delay)
        }
    }

    private fun performReboot(times: Int, delay: Long) {
        // Any exception thrown by schedule is caught here and shown as a short toast instead of
        // ending the screen.
        try {
            rebootManager().schedule(RebootManager.RebootConfig(times, delay))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "该 App 不是系统 App, 也没有 root", Toast.LENGTH_SHORT).show()
        }
    }
}
