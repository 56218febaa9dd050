package me.raid.hardwarediagnose.hardware.memory

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The memory figures of /proc/meminfo.
 */
object MemInfo {
    /**
     * Reads "Key:   value" lines into a map, e.g. "MemTotal" to "1921456 kB".
     */
    class Reader(private val file: File = File("/proc/meminfo")) {
        /**
         * The file is read on the io scheduler each time the Single is subscribed. Lines without a
         * colon are dropped, and a repeated key keeps its last value.
         */
        fun read(): Single<Map<String, String>> = Single.fromCallable {
            file.readLines()
                .filter { it.contains(':') }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        }.subscribeOn(Schedulers.io())
    }
}
