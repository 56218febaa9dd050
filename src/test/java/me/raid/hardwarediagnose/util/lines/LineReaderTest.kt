package me.raid.hardwarediagnose.util.lines

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileNotFoundException

class LineReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** This process's open handles on the file (Linux). */
    private fun handles(file: File) = File("/proc/self/fd").listFiles()!!.count { it.canonicalFile == file.canonicalFile }

    @Test
    fun readsTheLinesOrTheFirstFewThenClosesTheFile() {
        val file = folder.newFile("lines").apply { writeText("a\nb\nc\n") }
        LineReaderFactory.create(file).test().assertResult("a", "b", "c")
        assertEquals(0, handles(file))
        LineReaderFactory.create(file).take(2).test().assertResult("a", "b")
    }

    @Test
    fun aMissingFileEndsInOnError() {
        LineReaderFactory.create(File(folder.root, "missing")).test().assertError(FileNotFoundException::class.java)
    }
}
