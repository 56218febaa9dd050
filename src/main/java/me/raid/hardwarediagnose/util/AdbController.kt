package me.raid.hardwarediagnose.util

object AdbController {

    // The adb server is killed both before and after running the block
    fun runWithAdbServer(block: AdbShell.() -> Unit) {
        // The server is killed first so the block always starts against a freshly launched server.
        a.a.a.b_2.a_2.a("adb kill-server")
        val adbShell = AdbShell()
        block(adbShell)
        a.a.a.b_2.a_2.a("adb kill-server")
    }

    class AdbShell {

        /**
         * cmd goes straight after "adb shell" with no quoting, so the device shell sees its spaces
         * and metacharacters.
         */
        fun execute(cmd: String) {
            a.a.a.b_2.a_2.a("adb shell $cmd")
        }
    }

}
