/*
 * Checks that LineReaderFactory emits a file's lines and closes the file once done, and that a
 * missing file ends in FileNotFoundException. openFiles counts /proc/self/fd entries that resolve
 * to the file, so the close check works only on Linux.
 */
package me.raid.hardwarediagnose.util.lines

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileNotFoundException

/** How many of this process's open files are [file] (Linux). */
internal fun openFiles(file: File) = File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalFile == file.canonicalFile }.getOrDefault(false) }

class LineReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsTheLinesOrTheFirstFewThenClosesTheFile() {
        val file = folder.newFile("lines").apply { writeText("a\nb\nc\n") }
        LineReaderFactory.create(file).test().assertResult("a", "b", "c")
        // Zero open descriptors after completion shows the file was closed.
        assertEquals(0, openFiles(file))
        // take(2) stops after two lines, which cuts the stream off before the file's end.
        LineReaderFactory.create(file).take(2).test().assertResult("a", "b")
    }

    @Test
    fun aMissingFileEndsInOnError() {
        LineReaderFactory.create(File(folder.root, "missing")).test().assertError(FileNotFoundException::class.java)
    }
}
