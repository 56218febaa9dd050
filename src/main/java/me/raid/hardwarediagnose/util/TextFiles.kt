package me.raid.hardwarediagnose.util

import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException

object TextFiles {
    @Throws(EOFException::class)
    fun readText(file: File): String {
        val reader = e.l.a(e.l.a(file))
        val text = reader.o()
        // The reader is closed only when o() returns normally; an exception skips the close.
        reader.close()
        // A null result from the reader is returned as an empty string, so callers never see null.
        return text ?: ""
    }

    @Throws(FileNotFoundException::class)
    fun writeText(file: File, content: String) {
        val writer = e.l.a(e.l.b(file))
        writer.b(content)
        writer.close()
    }
}
