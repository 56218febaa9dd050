package me.raid.hardwarediagnose.util

import okio.Okio

import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException

object TextFiles {
    @Throws(EOFException::class)
    fun readText(file: File): String {
        val reader = Okio.buffer(Okio.source(file))
        val text = reader.readUtf8Line()
        // The reader is closed only when readUtf8Line() returns normally; an exception skips the close.
        reader.close()
        // A null result from the reader is returned as an empty string, so callers never see null.
        return text ?: ""
    }

    @Throws(FileNotFoundException::class)
    fun writeText(file: File, content: String) {
        val writer = Okio.buffer(Okio.sink(file))
        writer.writeUtf8(content)
        writer.close()
    }
}
