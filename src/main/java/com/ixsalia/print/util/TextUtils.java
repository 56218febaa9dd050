package com.ixsalia.print.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.Charset;

public final class TextUtils {

  private TextUtils() {
  }

  /**
   * True if the text holds a Thai character (U+0E00-U+0E7F); such text is sent as TIS-620.
   */
  public static boolean isThai(String text) {
    // Checks UTF-16 chars one at a time. Empty text has no Thai character and returns false.
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if (c >= '\u0E00' && c <= '\u0E7F') {
        return true;
      }
    }
    return false;
  }

  /**
   * True if none of the printer's character sets holds the whole text: GBK (the font of a GB18030
   * printer), TIS-620 (Thai) or cp864 (Arabic, code-page mode). E.g. emoji, Hebrew, Indic scripts,
   * Thai mixed with Chinese.
   */
  public static boolean shouldRenderAsImage(String text) {
    for (String charset : new String[] {"GBK", "TIS-620", "cp864"}) {
      // A single charset must hold the whole text by itself. Text split across charsets is
      // rendered as an image.
      if (Charset.forName(charset).newEncoder().canEncode(text)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Renders the text in black on white as one line at a text size of lineHeight pixels (twice that
   * for double height), its glyphs stretched twice as wide for double width.
   */
  public static Bitmap renderText(String text, boolean doubleWidth, boolean doubleHeight, int lineHeight) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(doubleHeight ? lineHeight * 2 : lineHeight);
    // The scale is relative to the size set above. Double height alone gives 0.5, keeping glyphs
    // at normal width; double width alone gives 2.
    paint.setTextScaleX((doubleWidth ? 2f : 1f) / (doubleHeight ? 2f : 1f));
    Paint.FontMetrics metrics = paint.getFontMetrics();
    int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
    // Width and height are at least 1, because createBitmap rejects a zero size, as empty text
    // would otherwise produce.
    int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    canvas.drawColor(Color.WHITE);
    // The baseline sits at -ascent (ascent is negative), so the tallest glyphs start at the top
    // row.
    canvas.drawText(text, 0, -metrics.ascent, paint);
    return bmp;
  }
}
