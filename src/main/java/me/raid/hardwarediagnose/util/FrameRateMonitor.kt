/*
 * Counts screen frames per second by pushing each Choreographer frame time into a time-windowed
 * replay subject and reading its size on a timer. The first observeFrameRate call starts the
 * Choreographer feed and stores it in disposables; the attach and detach counters track live
 * subscribers, and the feed is cleared when the last one disposes. The same object also describes
 * files and keeps a bounded, timestamped log in a TextView.
 */
package me.raid.hardwarediagnose.util

import android.view.Choreographer
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object FrameRateMonitor {
    /**
     * The subject replays only items younger than one millisecond under a second, timed by its
     * scheduler, so values.size approximates the frames drawn in the last second; a steady 60 Hz
     * display gives about 60.
     */
    private val frameSubject: ReplaySubject<Any> = ReplaySubject.createWithTime(TimeUnit.SECONDS.toMillis(1)- 1, TimeUnit.MILLISECONDS, Schedulers.newThread())

    private val disposables = CompositeDisposable()
    private val observerCount = AtomicInteger(0)

    /**
     * For an existing readable, writable 120-byte file this yields "path rw 120"; a missing file
     * yields "path not exists".
     */
    fun describeFile(file: File) = "${file.path} ${if (file.exists()) {
        "${if (file.isDirectory) "d" else ""}" +
                "${if (file.canRead()) "r" else ""}" +
                "${if (file.canWrite()) "w" else ""}" +
                "${if (file.canExecute()) "x" else ""} ${file.length()}"
    } else {
        "not exists"
    }}"

    fun appendLog(tvLog: TextView, svLog: ScrollView, content: String, maxLines: Int) {
        tvLog.text = lastLines("${tvLog.text}${formatLogEntry(content)}", maxLines)
        svLog.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Uses a 12-hour clock, e.g. "[03:04:05]:done" followed by a newline.
     */
    fun formatLogEntry(content: String) =
            "[${SimpleDateFormat("hh:mm:ss", Locale.US).format(Date())}]:${content}\n"

    /**
     * Entries end in a newline, so splitting leaves a trailing empty item that counts as a line;
     * e.g. a, b and c each followed by a newline, with maxLines 3, keeps only b and c plus the
     * final newline.
     */
    fun lastLines(content: String, maxLines: Int): String = content
            .split("\n")
            .let {
                if (it.size > maxLines) {
                    join("\n", it
                            .slice(IntRange(it.size - maxLines, it.size - 1)))
                } else {
                    content
                }
            }

    fun join(delimiter: String, objects: Iterable<Any>): String =
        StringBuilder().apply {
            var firstValue = true
            objects.forEach {
                if (firstValue) {
                    append(it)
                    firstValue = false
                } else {
                    append(delimiter)
                    append(it)
                }
            }
        }.toString()

    fun observeFrameRate(period: Long, timeUnit: TimeUnit): Observable<Int> {
        // the Choreographer feed is shared and only started when nothing is subscribed yet
        if (disposables.size() <= 0) {
            // Subscription runs on the calling thread, since no scheduler is set, and
            // Choreographer.getInstance() needs that thread to have a Looper.
            disposables.add(Observable.create(ChoreographerSource)
                    .subscribe(FrameTickForwarder))
        }
        // interval emits its first tick at once and then once per period; each tick is replaced by
        // the current frame count.
        return Observable.interval(0L, period, timeUnit)
                .map(FrameCountMapper)
                .doOnSubscribe(ObserverAttachCounter)
                .doOnDispose(ObserverDetachCounter)
    }

    object ChoreographerSource : ObservableOnSubscribe<Any> {
        override fun subscribe(emitter: ObservableEmitter<Any>) {
            Choreographer.getInstance()
                    .let {
                        it.postFrameCallback(FrameCallbackEmitter(emitter, it))
                    }
        }

        class FrameCallbackEmitter(
                private val emitter: ObservableEmitter<Any>,
                private val choreographer: Choreographer
        ) : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Once the feed is disposed, the callback stops re-posting itself, which ends the
                // per-frame loop.
                if (emitter.isDisposed) return
                emitter.onNext(frameTimeNanos)
                choreographer.postFrameCallback(this)
            }
        }
    }

    object FrameTickForwarder : Consumer<Any> {
        override fun accept(it: Any) {
            frameSubject.onNext(it)
        }
    }

    object FrameCountMapper : Function<Any, Int> {
        override fun apply(it: Any) = currentFrameCount(it as Long)

        // number of frames kept by the subject within the last second
        private fun currentFrameCount(tick: Long) = frameSubject.values
                .size
    }

    object ObserverAttachCounter : Consumer<Any> {
        override fun accept(it: Any) =
                onObserverAttached(it as Disposable)

        private fun onObserverAttached(it: Disposable) {
            Timber.d("here comes new framerate observer")
            // observerCount counts live observers, not frames; it pairs with the decrement in
            // ObserverDetachCounter.
            observerCount.addAndGet(1)
        }

    }

    object ObserverDetachCounter : Action {
        override fun run() {
            // Clearing disposes the feed and empties disposables, so the next observeFrameRate
            // call starts a new one.
            if (observerCount.decrementAndGet() == 0) {
                Timber.d("no more observer, frame counter dispose")
                disposables.clear()

            }
        }

    }
}
