/*
 * Asks for storage permission, then on an IO thread copies a bundled MP4 from the app's assets
 * into its external movies folder, and on the main thread plays that file in a VideoView. The
 * video restarts each time it finishes, so playback loops for as long as the screen is open.
 * Playback errors show as a toast. Releasing the player is left to onDestroy, and only if the
 * mediaPlayer field holds one.
 */
package me.raid.hardwarediagnose.stress.video

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.VideoView

import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import okio.Okio
import timber.log.Timber

import java.io.File

import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.showToast

class VideoPlaybackStressTestActivity : AppCompatActivity() {

    private var mediaPlayer: MediaPlayer? = null

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_playback_stress_test)

        // The request emits a Boolean. The copy and the playback setup run only when it is true;
        // otherwise the chain completes without emitting and nothing plays.
        RxPermissions(this)
                .request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .observeOn(Schedulers.io())
                .flatMap(Function<Boolean, Observable<File>> { granted ->
                    if (granted) {
                        val file = File(this@VideoPlaybackStressTestActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "view_from_above.mp4")

                        // copy the bundled video out of the assets once
                        if (!file.exists()) {
                            // The use blocks close both the asset source and the file sink, even
                            // when readAll throws.
                            Okio.buffer(Okio.source(this@VideoPlaybackStressTestActivity.assets.open("view_from_above.mp4")))
                                    .use { source -> Okio.sink(file).use { source.readAll(it) } }
                        }
                        Observable.just(file)
                    } else
                        Observable.empty()
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<File> { videoFile ->
                    findViewById<VideoView>(R.id.video_v).apply {
                        setVideoPath(videoFile.absolutePath)
                        start()

                        // play the video again whenever it finishes
                        findViewById<VideoView>(R.id.video_v).setOnCompletionListener {
                            Timber.d("video complete")
                            findViewById<VideoView>(R.id.video_v).setVideoPath(videoFile.absolutePath)
                            findViewById<VideoView>(R.id.video_v).start()
                        }
                        findViewById<VideoView>(R.id.video_v).setOnErrorListener { _, what, extra ->
                            showToast("error: $what, $extra")
                            // Returning false leaves the error unhandled, so VideoView's own error
                            // handling still runs after the toast.
                            false
                        }
                    }
                })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // The display is detached before reset and release. The field is then cleared so a later
        // call cannot release the same player twice.
        mediaPlayer?.also { mp ->
            mp.setDisplay(null)
            mp.reset()
            mp.release()
        }
        mediaPlayer = null
        super.onDestroy()
    }
}
