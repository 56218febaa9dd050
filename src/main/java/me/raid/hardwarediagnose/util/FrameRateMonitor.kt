package me.raid.hardwarediagnose.util

import android.view.Choreographer
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import b.a.i_2
import b.a.j_2
import b.a.k_2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object FrameRateMonitor {
    /**
     * The window is one millisecond short of a second, so a frame exactly one second old is
     * already dropped from the count.
     */
    private val frameSubject: b.a.k.c_2<Any> = b.a.k.c_2.b(TimeUnit.SECONDS.toMillis(1)- 1, TimeUnit.MILLISECONDS, b.a.j.a_2.d())

    private val disposables = b.a.b.a_2()
    private val frameCounter = AtomicInteger(0)

    /**
     * Example output: "/data dr 4096", or "/x not exists" when the file is missing.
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

    fun formatLogEntry(content: String) =
            "[${SimpleDateFormat("hh:mm:ss", Locale.US).format(Date())}]:${content}\n"

    fun lastLines(content: String, maxLines: Int): String = content
            .split("\n")
            .let {
                if (it.size > maxLines) {
                    // Keeps the last maxLines pieces; text ending in "\n" leaves an empty final
                    // piece that counts as one line.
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

    fun observeFrameRate(period: Long, timeUnit: TimeUnit): i_2<Int> {
        // the Choreographer feed is shared and only started when nothing is subscribed yet
        if (disposables.d() <= 0) {
            disposables.a(i_2.a(ChoreographerSource)
                    .c(FrameTickForwarder))
        }
        // Ticks start at once and repeat every period; each tick reads how many frames fall within
        // the last second.
        return i_2.a(0L, period, timeUnit)
                .d(FrameCountMapper)
                .b(ObserverAttachCounter)
                .b(ObserverDetachCounter)
    }

    object ChoreographerSource : k_2<Any> {
        override fun a(emitter: j_2<Any>) {
            Choreographer.getInstance()
                    .let {
                        // Each frame callback re-posts itself, giving one event per frame until
                        // the emitter is disposed.
                        it.postFrameCallback(FrameCallbackEmitter(emitter, it))
                    }
        }

        class FrameCallbackEmitter(
                private val emitter: j_2<Any>,
                private val choreographer: Choreographer
        ) : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Checking disposal first stops the re-posting chain after unsubscribe.
                if (emitter.b()) return
                emitter.a(frameTimeNanos)
                choreographer.postFrameCallback(this)
            }
        }
    }

    object FrameTickForwarder : b.a.d.g_2<Any> {
        override fun accept(it: Any) {
            frameSubject.b_(it)
        }
    }

    object FrameCountMapper : b.a.d.h<Any, Int> {
        override fun apply(it: Any) = currentFrameCount(it as Long)

        // number of frames kept by the subject within the last second
        private fun currentFrameCount(tick: Long) = frameSubject.a()
                .size
    }

    object ObserverAttachCounter : b.a.d.g_2<Any> {
        override fun accept(it: Any) =
                onObserverAttached(it as b.a.b.b_2)

        private fun onObserverAttached(it: b.a.b.b_2) {
            g.a.a_2.a("here comes new framerate observer")
            // frameCounter counts live observers, not frames; it pairs with the decrement in
            // ObserverDetachCounter.
            frameCounter.addAndGet(1)
        }

    }

    object ObserverDetachCounter : b.a.d.a_2 {
        override fun run() {
            // Only the last observer leaving clears the shared Choreographer subscription.
            if (frameCounter.decrementAndGet() == 0) {
                g.a.a_2.a("no more observer, frame counter dispose")
                disposables.c()

            }
        }

    }
}
