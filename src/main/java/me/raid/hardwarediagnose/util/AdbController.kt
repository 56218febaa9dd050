package me.raid.hardwarediagnose.util

import eu.chainfire.libsuperuser.Shell

object AdbController {

    // The adb server is killed both before and after running the block
    fun runWithAdbServer(block: AdbShell.() -> Unit) {
        // The server is killed first so the block always starts against a freshly launched server.
        Shell.SH.run("adb kill-server")
        val adbShell = AdbShell()
        block(adbShell)
        Shell.SH.run("adb kill-server")
    }

    class AdbShell {

        /**
         * cmd goes straight after "adb shell" with no quoting, so the device shell sees its spaces
         * and metacharacters.
         */
        fun execute(cmd: String) {
            Shell.SH.run("adb shell $cmd")
        }
    }

}
