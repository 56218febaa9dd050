/*
 * Reads the first line of a file and writes a string to a file, both as UTF-8 through Okio.
 */
package me.raid.hardwarediagnose.util

import okio.Okio

import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException

object TextFiles {
    @Throws(EOFException::class)
    fun readText(file: File): String {
        val reader = Okio.buffer(Okio.source(file))
        // The reader is closed whether readUtf8Line() returns or throws.
        val text = reader.use { it.readUtf8Line() }
        // An empty file gives null from readUtf8Line, which is returned as an empty string.
        return text ?: ""
    }

    @Throws(FileNotFoundException::class)
    fun writeText(file: File, content: String) {
        val writer = Okio.buffer(Okio.sink(file))
        writer.use { it.writeUtf8(content) }
    }
}
