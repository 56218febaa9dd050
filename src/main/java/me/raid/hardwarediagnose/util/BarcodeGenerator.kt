package me.raid.hardwarediagnose.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

object BarcodeGenerator {

    /**
     * A CODE 128 barcode of [text], [width] x [height] px (wider when the code needs more); with [showText]
     * the text, [textSize] sp, is written under the bars within that height. Null when [text] can't be
     * encoded.
     */
    fun generate(context: Context?, text: String, width: Int, height: Int, textSize: Float, showText: Boolean): Bitmap? {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Converts sp to px with scaledDensity; without a context the size is taken as px.
        paint.textSize = textSize * (context?.resources?.displayMetrics?.scaledDensity ?: 1f)
        paint.textAlign = Paint.Align.CENTER
        // The text band runs from ascent to descent of the font, or 0 with no text.
        val textHeight = if (showText) Math.ceil(paint.descent() - paint.ascent().toDouble()).toInt() else 0
        val matrix = try {
            // At least 1 px is kept for the bars when the text band takes the whole height.
            MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width, Math.max(1, height - textHeight))
        } catch (e: WriterException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Starts white so the text band below the bars stays white.
        val pixels = IntArray(matrix.width * (matrix.height + textHeight)) { Color.WHITE }
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) pixels[y * matrix.width + x] = Color.BLACK
            }
        }
        // The copy gives a mutable bitmap, which Canvas needs; one made from a pixel array is
        // immutable.
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height + textHeight, Bitmap.Config.ARGB_8888)
            .copy(Bitmap.Config.ARGB_8888, true)
        if (showText) {
            // ascent is negative, so the baseline sits one ascent below the bars and the text's
            // top meets their bottom.
            Canvas(bitmap).drawText(text, matrix.width / 2f, matrix.height - paint.ascent(), paint)
        }
        return bitmap
    }
}
