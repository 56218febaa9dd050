/*
 * Pins the exact bytes EscPosEncoder writes: ESC @ once at the start, then, for each item, the
 * commands its flags select followed by its data. [text] builds the expected bytes of one text
 * item, so each test spells out only what differs.
 */
package com.ixsalia.print.command

import android.graphics.Bitmap
import com.ixsalia.print.command.encoder.EscPosEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class EscPosEncoderTest {
    private val init = bytes(0x1B, '@'.code)

    private fun encode(content: PrintContent) = EscPosEncoder().encode(content, TestPrinter())

    /** Underline, size reset, size and alignment as the item's flags give them, then the text's bytes. */
    private fun text(underline: Int, size: Int, align: Int, data: ByteArray) =
        bytes(0x1B, '-'.code, underline, 0x1D, '!'.code, 0, 0x1D, '!'.code, size, 0x1B, 'a'.code, align) +
            data + bytes(0x0A)

    @Test
    fun textSizeAlignmentAndCharset() {
        val content = PrintContent()
        content.addText("A", 2 or 0x20)     // right, double height
        content.addText("中", 0x10)         // left, double width, GB18030
        content.addText("ก", 1 or 4)        // centre, underlined, Thai as TIS-620
        content.addText("\uFE91", 0x400)    // code-page mode: cp864 under code page 28
        val cp864 = "\uFE91".toByteArray(Charset.forName("cp864"))
        // Read off the bytes: 0x20 gives size 0x01, 0x10 gives size 0x10, flag 4 sets underline
        // and the low bits give alignment. The 0x400 item wraps its text in FS . and ESC t 28,
        // then restores ESC t 0 and FS &.
        assertArrayEquals(
            init + text(0, 0x01, 2, bytes('A'.code)) + text(0, 0x10, 0, bytes(0xD6, 0xD0)) +
                text(1, 0, 1, bytes(0xA1)) +
                text(0, 0, 0, bytes(0x1C, '.'.code, 0x1B, 't'.code, 28) + cp864 + bytes(0x1B, 't'.code, 0, 0x1C, '&'.code)),
            encode(content))
    }

    @Test
    fun alignedTextKeepsItsAlignmentAtNormalSize() {
        val out = encode(PrintContent.ContentBuilder().appendAlignedText("c", 1).appendAlignedText("r", 2).build())
        val expected = init + text(0, 0, 1, bytes('c'.code)) + text(0, 0, 2, bytes('r'.code))
        // copyOf(expected.size) compares just the two text items, so whatever the builder appends
        // after them is not checked.
        assertArrayEquals(expected, out.copyOf(expected.size))
    }

    @Test
    fun textNoPrinterFontHoldsIsRenderedAsRaster() {
        val content = PrintContent()
        content.addText("\uD83D\uDE00", 1)
        val out = encode(content)
        // An emoji that no printer font holds becomes a GS v 0 raster image. Only the first 9
        // bytes are compared, not the raster data.
        assertArrayEquals(init + bytes(0x1B, 'a'.code, 1, 0x1D, 'v'.code, '0'.code, 0), out.copyOf(9))
    }

    @Test
    fun imageIsRasterInBandsOfTheDensity() {
        val bmp = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888) // transparent: not printed
        bmp.setPixel(0, 0, 0xFF000000.toInt())
        bmp.setPixel(9, 1, 0xFF000000.toInt())
        bmp.setPixel(3, 2, 0xFFFF0000.toInt()) // dark red: printed
        bmp.setPixel(8, 2, 0xFFC0C0C0.toInt()) // light grey: not printed
        val builder = PrintContent.ContentBuilder().appendImage(bmp, 2)
        builder.setDensity(2)
        // 10 pixels round up to 2 bytes per row. Band one has 2 rows: (0,0) is bit 0x80 of byte 0,
        // and (9,1) is bit 0x40 of byte 1. Band two holds the last row alone, where red at x 3
        // gives 0x10.
        val bands = init + bytes(0x1B, 'a'.code, 2,
            0x1D, 'v'.code, '0'.code, 0, 2, 0, 2, 0, 0x80, 0x00, 0x00, 0x40,
            0x1D, 'v'.code, '0'.code, 0, 2, 0, 1, 0, 0x10, 0x00,
            0x1B, 'd'.code, 1)
        assertArrayEquals(bands, encode(builder.build()))
        // without a density, the printer's paper width sets the bands
        val byPaperWidth = PrintContent.ContentBuilder().appendImage(bmp, 2).build()
        assertArrayEquals(bands, EscPosEncoder().encode(byPaperWidth, TestPrinter(paperWidth = 2)))
    }

    @Test
    fun qrCodeSeparatorCutAndCopies() {
        val qr = PrintContent()
        qr.addObject("AB", 0, PrintContent.Item.TYPE_QR_CODE)
        val k = intArrayOf(0x1D, '('.code, 'k'.code)
        // The blocks are model (A), module size 6 (C), error level (E), store (P) and print (Q).
        // Each length counts the bytes after it, so storing AB gives 3 + 2 = 5.
        assertArrayEquals(
            init + bytes(*k, 4, 0, '1'.code, 'A'.code, '2'.code, 0, *k, 3, 0, '1'.code, 'C'.code, 6,
                *k, 3, 0, '1'.code, 'E'.code, '1'.code, *k, 5, 0, '1'.code, 'P'.code, '0'.code, 'A'.code, 'B'.code,
                *k, 3, 0, '1'.code, 'Q'.code, '0'.code),
            encode(qr))

        val copies = PrintContent()
        copies.addText("x", 0)
        copies.addObject("", 0, PrintContent.Item.TYPE_SEPARATOR)
        copies.addObject("", 0, PrintContent.Item.TYPE_CUT)
        copies.copies = 2
        // Each copy repeats the line, ESC d 1 for the separator and GS V 66 1 for the cut, while
        // ESC @ comes only once.
        val body = text(0, 0, 0, bytes('x'.code)) + bytes(0x1B, 'd'.code, 1, 0x1D, 'V'.code, 66, 1)
        assertArrayEquals(init + body + body, encode(copies))
    }
}
