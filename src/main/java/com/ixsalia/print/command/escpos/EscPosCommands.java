package com.ixsalia.print.command.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixsalia.print.util.ByteBuilder;

import java.nio.charset.Charset;

/**
 * Standard ESC/POS command bytes.
 */
public final class EscPosCommands {

  private static final byte LF = 0x0A;
  private static final byte ESC = 0x1B;
  private static final byte FS = 0x1C;
  private static final byte GS = 0x1D;

  private EscPosCommands() {
  }

  /** ESC @: initialize the printer. */
  public static byte[] init() {
    return new byte[] {ESC, '@'};
  }

  /** LF: print and feed one line. */
  public static byte[] lineFeed() {
    return new byte[] {LF};
  }

  /** ESC a n: justification, 0 left, 1 center, 2 right. */
  public static byte[] align(byte n) {
    return new byte[] {ESC, 'a', n};
  }

  /** ESC - n: underline, 0 off, 1 one dot, 2 two dots. */
  public static byte[] underline(byte n) {
    return new byte[] {ESC, '-', n};
  }

  /** GS ! n: character size, bits 4-6 width and bits 0-2 height magnification (0x11 = double both). */
  public static byte[] characterSize(byte n) {
    return new byte[] {GS, '!', n};
  }

  /** FS .: leave Chinese (double-byte) mode, so text goes through the selected code page. */
  public static byte[] beginCodePage() {
    return new byte[] {FS, '.'};
  }

  /** FS &: back to Chinese (double-byte) mode. */
  public static byte[] endCodePage() {
    return new byte[] {FS, '&'};
  }

  /** ESC t n: select character code table n. */
  public static byte[] codePage(byte n) {
    return new byte[] {ESC, 't', n};
  }

  /**
   * ESC SP n: right-side character spacing, ESC 3 n: line spacing in dots, then ESC J n: print and
   * feed n dots.
   */
  public static byte[] lineSpacing(byte charSpacing, byte lineSpacing, byte feed) {
    return new byte[] {ESC, ' ', charSpacing, ESC, '3', lineSpacing, ESC, 'J', feed};
  }

  /** ESC d n: print and feed n lines. */
  public static byte[] separator(byte lines) {
    return new byte[] {ESC, 'd', lines};
  }

  /** GS V m n: feed n units to the cutting position and cut, fully (partial 0) or partially (1). */
  public static byte[] cut(int partial, int feed) {
    // m is 65 plus partial, so 0 gives 65 (full cut) and 1 gives 66 (partial cut). Only the low
    // byte of feed is sent.
    return new byte[] {GS, 'V', (byte) (65 + partial), (byte) feed};
  }

  /**
   * GS v 0: the bitmap as raster images of bandHeight rows each (the last one shorter); a pixel
   * prints when it is opaque and dark.
   */
  public static byte[] bitmap(Bitmap bmp, int bandHeight) {
    ByteBuilder out = new ByteBuilder(0);
    int width = bmp.getWidth();
    int height = bmp.getHeight();
    // Each raster row is padded to whole bytes. A width of 203 pixels takes (203 + 7) / 8 = 26
    // bytes.
    int rowBytes = (width + 7) / 8;
    // bandHeight must be at least 1; otherwise top never advances.
    for (int top = 0; top < height; top += bandHeight) {
      // The last band takes what is left. Height 100 with bandHeight 24 gives four bands of 24 and
      // one of 4.
      int rows = Math.min(bandHeight, height - top);
      // m = 0 selects normal size, followed by the width in bytes and the row count, each low byte
      // first. For example, 300 is sent as 0x2C, 0x01.
      out.append(new byte[] {GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
          (byte) rows, (byte) (rows >> 8)});
      // Each band gets a fresh zeroed array, so any pixel not set stays unprinted.
      byte[] data = new byte[rowBytes * rows];
      for (int y = 0; y < rows; ++y) {
        for (int x = 0; x < width; ++x) {
          int pixel = bmp.getPixel(x, top + y);
          // Integer luma from per-mille weights. Pure red gives 255 * 299 / 1000 = 76, which is
          // below 128 and so prints.
          int luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
          if (Color.alpha(pixel) >= 128 && luma < 128) {
            // Bit 7 is the leftmost pixel of each byte. x = 10 sets 0x80 >> 2 = 0x20 in byte 1 of
            // its row.
            data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
          }
        }
      }
      out.append(data);
    }
    return out.toByteArray();
  }

  /** The bitmap at the given justification, which is reset to left afterwards. */
  public static byte[] alignedBitmap(Bitmap bmp, int bandHeight, int align) {
    ByteBuilder out = new ByteBuilder(0);
    out.append(align((byte) align));
    out.append(bitmap(bmp, bandHeight));
    // Resetting to left keeps later text from inheriting the image's justification.
    out.append(align((byte) 0));
    return out.toByteArray();
  }

  /**
   * GS ( k: QR code model 2, module size 6, error correction M; stores the UTF-8 data, then prints
   * it.
   */
  public static byte[] qrCode(String text) {
    byte[] data = text.getBytes(Charset.forName("UTF-8"));
    // The store length counts cn, fn and m (3 bytes) plus the data. Ten data bytes give 13, sent
    // as 0x0D, 0x00.
    int len = data.length + 3;
    ByteBuilder out = new ByteBuilder(0);
    out.append(new byte[] {GS, '(', 'k', 4, 0, '1', 'A', '2', 0});
    out.append(new byte[] {GS, '(', 'k', 3, 0, '1', 'C', 6});
    out.append(new byte[] {GS, '(', 'k', 3, 0, '1', 'E', '1'});
    out.append(new byte[] {GS, '(', 'k', (byte) len, (byte) (len >> 8), '1', 'P', '0'});
    out.append(data);
    // This prints the symbol from the data stored just before it, so it must stay last.
    out.append(new byte[] {GS, '(', 'k', 3, 0, '1', 'Q', '0'});
    return out.toByteArray();
  }
}
