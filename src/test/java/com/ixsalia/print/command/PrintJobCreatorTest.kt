/*
 * Checks that PrintJobCreator picks the encoder by printer: the same content becomes ESC/POS
 * commands at paper width 0 and plain text at width 2.
 */
package com.ixsalia.print.command

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A printer of the test's making; [Printer] is abstract with nothing left to implement. */
class TestPrinter(paperWidth: Int = 0) : Printer("P", 1) {
    init {
        setPaperWidth(paperWidth)
    }
}

/**
 * Each Int keeps only its low 8 bits, so 0xA1 is stored as the byte −95.
 */
fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

/**
 * Encodes the job's one content with its own printer; single() fails the test unless there is
 * exactly one.
 */
fun PrintJob.bytes(): ByteArray = encoder.encode(contents.single(), printer)

@RunWith(RobolectricTestRunner::class)
class PrintJobCreatorTest {

    @Test
    fun jobEncodesContentForItsPrinter() {
        // These arguments come out as underline 1, size 0x11 and alignment 1 in the ESC/POS bytes
        // below.
        val content = PrintContent.ContentBuilder()
            .appendStyledText("Hi", true, false, 1, true, true)
            .build()

        val escPos = PrintJobCreator(null, TestPrinter()).createJob(content)
        assertArrayEquals(
            bytes(0x1B, '@'.code, // init
                0x1B, '-'.code, 1, 0x1D, '!'.code, 0, 0x1D, '!'.code, 0x11, 0x1B, 'a'.code, 1,
                'H'.code, 'i'.code, 0x0A,
                0x1B, 'd'.code, 1), // the separator the builder ends with
            escPos.bytes())

        val plain = PrintJobCreator(null, TestPrinter(paperWidth = 2)).createJob(content)
        assertArrayEquals("Hi\n\n".toByteArray(), plain.bytes())
    }
}
