package com.ixsalia.print.command.encoder;

import com.ixsalia.print.command.PrintContent;
import com.ixsalia.print.command.PrintEncoder;
import com.ixsalia.print.command.Printer;
import com.ixsalia.print.util.ByteBuilder;
import com.ixsalia.print.util.TextUtils;

import java.nio.charset.Charset;

/**
 * Plain output, no printer commands: each text item as a line (Thai as TIS-620, else GB18030), a
 * separator as an empty line; images and codes have no plain form and are left out. The body is
 * repeated per copy.
 */
public class PlainEncoder implements PrintEncoder {

  @Override
  public byte[] encode(PrintContent content, Printer printer) {
    // The body is encoded once and then copied, so every copy carries the same bytes.
    ByteBuilder body = new ByteBuilder(0);
    for (PrintContent.Item item : content.getItems()) {
      if (item.isText()) {
        String text = item.getText();
        // The charset is chosen per item, so an item with any Thai character is sent entirely as
        // TIS-620.
        body.append(text.getBytes(Charset.forName(TextUtils.isThai(text) ? "TIS-620" : "GB18030")));
        body.write('\n');
      } else if (item.isSeparator()) {
        body.write('\n');
      }
    }

    ByteBuilder result = new ByteBuilder(0);
    // With copies of 0 or less the result is empty. Two copies of "a" give "a\na\n".
    for (int i = 0; i < content.getCopies(); ++i) {
      result.append(body.toByteArray());
    }
    return result.toByteArray();
  }
}
