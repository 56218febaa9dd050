/*
 * Checks four encoders that rewrite PrintContent, with Robolectric supplying working Bitmaps. The
 * wrapping encoders are given [inner], which stores what it receives in [seen] and returns no
 * bytes, so those tests assert on the rewritten content. PlainEncoder is checked on its output
 * bytes instead.
 */
package com.ixsalia.print.command

import android.graphics.Bitmap
import com.ixsalia.print.command.encoder.FontSizeEncoder
import com.ixsalia.print.command.encoder.PlainEncoder
import com.ixsalia.print.command.encoder.ReplaceTextEncoder
import com.ixsalia.print.command.encoder.ScaleImageEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncodersTest {
    private var seen: PrintContent? = null
    private val inner = PrintEncoder { content, _ -> seen = content; ByteArray(0) }
    private val bmp = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)

    @Test
    fun plainEncoderWritesTextLinesOnly() {
        val content = PrintContent.ContentBuilder().appendText("ab").appendImage(bmp, 0).appendText("ก").build()
        content.addObject("qr", 0, PrintContent.Item.TYPE_QR_CODE)
        content.copies = 2
        // Bytes of one copy: the text lines, with ก as the single byte 0xA1, then line feeds;
        // copies = 2 makes the output this block twice, back to back.
        val once = "ab\n".toByteArray() + byteArrayOf(0xA1.toByte(), 0x0A, 0x0A)
        assertArrayEquals(once + once, PlainEncoder().encode(content, TestPrinter(2)))
    }

    @Test
    fun fontSizeEncoderSwapsDoubleWidthAndHeight() {
        val content = PrintContent()
        content.addText("w", 1 or 0x10)
        content.addText("h", 4 or 0x20)
        content.addText("both", 0x30)
        content.addObject(bmp, 0x40, PrintContent.Item.TYPE_BITMAP)
        content.addObject("qr", 0, PrintContent.Item.TYPE_QR_CODE)
        content.copies = 3
        FontSizeEncoder(inner).encode(content, TestPrinter())
        val items = seen!!.items
        // Flags 0x10 and 0x20 swap places: 1|0x10 becomes 1|0x20 and 4|0x20 becomes 4|0x10, while
        // 0x30 holds both and stays, and the bitmap's 0x40 is untouched.
        assertEquals(listOf(1 or 0x20, 4 or 0x10, 0x30, 0x40), items.map { it.flags })
        assertEquals(listOf(1, 1, 1, 2), items.map { it.type }) // QR dropped
        assertEquals(3, seen!!.copies)
    }

    @Test
    fun replaceTextEncoderReplacesOnlyTenfoldRuns() {
        val content = PrintContent()
        content.addText("-".repeat(10) + "a-", 1)
        content.addText("a-b", 2)
        ReplaceTextEncoder(inner, "-", "=").encode(content, TestPrinter())
        // Only an item whose text holds ten dashes in a row changes, and then every dash in it
        // changes, the lone one after a included; a-b keeps its dash.
        assertEquals(listOf("=".repeat(10) + "a=", "a-b"), seen!!.items.map { it.text })
        assertEquals("-".repeat(10) + "a-", content.items[0].text) // the caller's content is left as it was
    }

    @Test
    fun scaleImageEncoderShrinksOnlyWiderImages() {
        val small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        val content = PrintContent.ContentBuilder().appendImage(bmp, 1).appendImage(small, 0).build()
        ScaleImageEncoder(inner, 384).encode(content, TestPrinter())
        val scaled = seen!!.items[0].bitmap
        // 800×400 scaled to width 384 keeps its ratio: 400 × 384 / 800 = 192. The 100-pixel image
        // is narrower, so it passes through as the same object.
        assertEquals(listOf(384, 192), listOf(scaled.width, scaled.height))
        assertEquals(0x41, seen!!.items[0].flags)
        assertSame(small, seen!!.items[1].bitmap)
    }
}
