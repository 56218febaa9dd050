package me.raid.hardwarediagnose

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Android's runtime gives each process a default uncaught-exception handler before the Application starts;
 * Robolectric leaves none. This listener (surefire's) sets one before each test, as the platform does: it
 * prints the crash and keeps it in the system property [LAST_CRASH], where a test reads what reached it.
 */
class PlatformRuntime : RunListener() {
    override fun testStarted(description: Description?) {
        // Cleared first so that a crash left by an earlier test is not read as this one's.
        System.getProperties().remove(LAST_CRASH)
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("FATAL EXCEPTION: ${thread.name}")
            e.printStackTrace()
            // The Throwable itself is stored, so a test can compare it with assertSame.
            System.getProperties()[LAST_CRASH] = e
        }
    }

    companion object {
        const val LAST_CRASH = "platform.lastCrash"
    }
}
