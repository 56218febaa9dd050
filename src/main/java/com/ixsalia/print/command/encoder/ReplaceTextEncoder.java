/*
 * Wraps another encoder and, before delegating, rebuilds the content so that text items which
 * contain the search text ten times in a row have every occurrence replaced. Items are rebuilt or
 * passed through by type, and only copies is kept from the original settings.
 */
package com.ixsalia.print.command.encoder;

import android.graphics.Bitmap;

import com.ixsalia.print.command.PrintContent;
import com.ixsalia.print.command.PrintEncoder;
import com.ixsalia.print.command.Printer;

public class ReplaceTextEncoder implements PrintEncoder {

  private final PrintEncoder inner;
  private final String searchText;
  private final String replacement;

  public ReplaceTextEncoder(PrintEncoder inner, String search, String replacement) {
    this.inner = inner;
    this.searchText = search;
    this.replacement = replacement;
  }

  @Override
  public byte[] encode(PrintContent content, Printer printer) {
    content = transformContent(content);
    return inner.encode(content, printer);
  }

  private PrintContent transformContent(PrintContent source) {
    PrintContent.ContentBuilder builder = new PrintContent.ContentBuilder();

    String text;
    PrintContent.Item item;
    int flags;
    int type;

    int count = source.getItems().size();
    for (int i = 0 ; i < count ; ++i) {
      item = source.getItems().get(i);
      flags = item.getFlags();
      type = item.getType();

      if (item.isImage()) {
        Bitmap bmp = item.getBitmap();
        // An image item with no Bitmap value is dropped rather than copied.
        if (bmp != null) {
          builder.addItem(new PrintContent.Item(bmp, flags, type));
        }
      }
      else if (item.isBarcode()) {
        // Only image, barcode, separator and text items are added; other types are left out of the
        // rebuilt content.
        builder.addItem(item);
      }
      else if (item.isSeparator()) {
        builder.addItem(item);
      }
      else if (item.isText()) {
        text = item.getText();
        // 仅当文本包含连续10次的搜索文本时才替换
        if (text.contains(repeatText(this.searchText, 10))) {
          text = text.replace(this.searchText, this.replacement);
        }
        builder.addItem(new PrintContent.Item(text, flags, type));
      }
    }
    builder.setCopies(source.getCopies());

    return builder.build();
  }

  /**
   * Concatenates text repeat times; for example, ("ab", 3) gives "ababab".
   */
  private String repeatText(String text, int repeat) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0 ; i < repeat ; ++i) {
      builder.append(text);
    }
    return builder.toString();
  }
}
