/*
 * Checks what App sets up at start: services looked up by name through getSystemService, a density
 * that scales the screen to 1024 dp on its long side, a Timber debug tree, and an RxJava error
 * handler. That handler toasts undeliverable errors and logs the others before passing them to the
 * default handler that PlatformRuntime records.
 */
package me.raid.hardwarediagnose

import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import me.raid.hardwarediagnose.api.ServerEndpoint
import me.raid.hardwarediagnose.auth.LoginManager
import me.raid.hardwarediagnose.auth.UserManager
import me.raid.hardwarediagnose.stress.reboot.RebootManager
import me.raid.hardwarediagnose.util.Either
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startSetsUpManagersDensityAndLogging() {
        assertTrue(app.getSystemService("moshi") is Moshi)
        assertTrue(app.getSystemService("login_manager") is LoginManager)
        assertTrue(app.getSystemService("user_manager") is UserManager)
        assertTrue(app.getSystemService("reboot_manager") is RebootManager)
        assertSame(app.cardReaderManager, app.getSystemService("card_reader_manager"))
        val metrics = app.resources.displayMetrics
        // The long side divided by the density must be 1024, for example 1280 px at density 1.25.
        assertEquals(1024f, Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density, 0.01f)
        assertTrue(Timber.forest().any { it is Timber.DebugTree })
    }

    @Test
    fun undeliverableRxErrorShowsItsMessage() {
        app
        // RxJava does not count an IOException as a bug, so it wraps it in UndeliverableException
        // before the handler sees it. The IllegalStateException below counts as a bug and arrives
        // unwrapped.
        RxJavaPlugins.onError(IOException("link down"))
        // Idling runs whatever was queued on the main looper, so the toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("link down"))
        // A null property means nothing reached the uncaught-exception handler.
        assertEquals(null, System.getProperties()[PlatformRuntime.LAST_CRASH])
    }

    @Test
    fun otherRxErrorIsLoggedThenReachesThePlatformHandler() {
        app
        val crash = IllegalStateException("boom")
        RxJavaPlugins.onError(crash)
        // The crash is logged under the tag LOGClient with topic=crash before it is handed on.
        assertTrue(ShadowLog.getLogsForTag("LOGClient").any { it.msg.contains("topic=crash") && it.msg.contains("boom") })
        assertSame(crash, System.getProperties()[PlatformRuntime.LAST_CRASH])
    }

    @Test
    fun theServerIsReachedOverHttps() {
        assertTrue(ServerEndpoint.baseUrl.startsWith("https://"))
    }

    @Test
    fun eitherIsWrittenAndReadUnderItsOwnSide() {
        val type = Types.newParameterizedType(Either::class.java, String::class.java, Integer::class.java)
        val adapter = (app.getSystemService("moshi") as Moshi).adapter<Either<String, Int>>(type)
        // Each value is written as an object with a single key, left or right, and is read back
        // from that key.
        assertEquals("""{"left":"a"}""", adapter.toJson(Either.left("a")))
        assertEquals("""{"right":2}""", adapter.toJson(Either.right(2)))
        assertEquals(Either.right<String, Int>(2), adapter.fromJson("""{"right":2}"""))
    }
}
