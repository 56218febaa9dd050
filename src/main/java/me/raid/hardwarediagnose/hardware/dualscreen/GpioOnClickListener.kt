package me.raid.hardwarediagnose.hardware.dualscreen

import android.view.View

class GpioOnClickListener(private val command: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Runs the given command first, then writes 1 through a shell.
        Runtime.getRuntime().exec(command)
        // the redirect needs a shell to take effect
        Runtime.getRuntime().exec(arrayOf("sh", "-c", "echo 1 > /sys/class/gpio/gpio88/data"))
    }

}
