/*
 * Robolectric checks of the video stress screen. It copies a bundled asset into the app's external
 * movies folder, plays that copy in its VideoView, starts it again on completion and shows a toast
 * on error. The RxJava io scheduler is swapped for trampoline, so the copy finishes before any
 * assertion reads the file.
 */
package me.raid.hardwarediagnose.stress

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.widget.VideoView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.stress.video.VideoPlaybackStressTestActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackStressTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun reset() {
        // Clears the scheduler handler so the trampoline swap does not carry over into other
        // tests.
        RxJavaPlugins.reset()
    }

    private fun play(): VideoView {
        val activity = Robolectric.setupActivity(VideoPlaybackStressTestActivity::class.java)
        // Idles the main looper so work posted during setup runs before the view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.video_v)
    }

    @Test
    fun assetIsCopiedOnceAndPlayedInALoop() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Grants storage write permission before the activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val view = play()
        val video = shadowOf(view)
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "view_from_above.mp4")
        assertArrayEquals(app.assets.open("view_from_above.mp4").readBytes(), file.readBytes())
        assertEquals(file.absolutePath, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Stops playback and then fires completion by hand. The state going back to START shows
        // that the completion listener restarts playback.
        view.stopPlayback()
        video.onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // The error codes here are what 1 and extra -1004, and the toast shows both in that order.
        video.onErrorListener.onError(null, 1, -1004)
        assertEquals("error: 1, -1004", ShadowToast.getTextOfLatestToast())

        // Overwriting the copy and opening the screen again checks that an existing file is
        // reused: the path is unchanged and the new text survives.
        file.writeText("copied before")
        assertEquals(file.absolutePath, shadowOf(play()).videoPath)
        assertEquals("copied before", file.readText())
    }
}
