/*
 * Wraps another encoder and, before delegating, rebuilds the content with the double-width and
 * double-height text flags exchanged. Only image, barcode, separator and text items are carried
 * over, and only copies is copied from the original settings.
 */
package com.ixsalia.print.command.encoder;

import com.ixsalia.print.command.PrintContent;
import com.ixsalia.print.command.PrintEncoder;
import com.ixsalia.print.command.Printer;
import com.ixsalia.print.util.NumberUtils;

public class FontSizeEncoder implements PrintEncoder {

  private final PrintEncoder inner;

  public FontSizeEncoder(PrintEncoder inner) {
    this.inner = inner;
  }

  @Override
  public byte[] encode(PrintContent content, Printer printer) {
    content = applyFontSize(content);

    return inner.encode(content, printer);
  }

  private PrintContent applyFontSize(PrintContent content) {
    PrintContent.ContentBuilder builder = new PrintContent.ContentBuilder();

    int count = content.getItems().size();
    PrintContent.Item item;
    int flags;
    int type;

    for (int i = 0 ; i < count ; ++i) {
      item = content.getItems().get(i);
      flags = item.getFlags();
      type = item.getType();

      if (item.isImage()) {
        // Images, barcodes and separators are passed through as the same Item objects; other item
        // types, such as cut, QR code, PDF417 and raw bytes, are not added.
        builder.addItem(item);
      }
      else if (item.isBarcode()) {
        builder.addItem(item);
      }
      else if (item.isSeparator()) {
        builder.addItem(item);
      }
      else if (item.isText()) {
        flags = mapFontSize(flags);
        builder.addItem(new PrintContent.Item(item.getText(), flags, type));
      }
    }

    builder.setCopies(content.getCopies());

    // Every item goes in through addItem, so build() adds no line feed and turns cutting off;
    // density and line spacing come out as zero.
    return builder.build();
  }

  // 交换第4位和第5位的标志
  private int mapFontSize(int flags) {
    // Counting from zero, bits 4 and 5 are 0x10 (double width) and 0x20 (double height) as Item
    // reads them.
    return NumberUtils.swapBits(flags, 4, 5);
  }
}
