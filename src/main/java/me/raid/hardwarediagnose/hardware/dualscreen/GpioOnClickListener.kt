package me.raid.hardwarediagnose.hardware.dualscreen

import android.view.View

class GpioOnClickListener(private val command: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Runs the given command to its end first, then writes 1 through a shell; each process's
        // pipes are closed once it is done.
        Runtime.getRuntime().exec(command).run { waitFor(); destroy() }
        // the redirect needs a shell to take effect
        Runtime.getRuntime().exec(arrayOf("sh", "-c", "echo 1 > /sys/class/gpio/gpio88/data")).run { waitFor(); destroy() }
    }

}
