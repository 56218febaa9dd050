/*
 * Wraps another encoder and, before delegating, rebuilds the content so that any image wider than
 * maxWidth is scaled down to that width with its aspect ratio kept. Non-image items pass through
 * unchanged, image items with no Bitmap are dropped, and only copies is kept from the original
 * settings.
 */
package com.ixsalia.print.command.encoder;

import android.graphics.Bitmap;

import com.ixsalia.print.command.PrintContent;
import com.ixsalia.print.command.PrintEncoder;
import com.ixsalia.print.command.Printer;

public class ScaleImageEncoder implements PrintEncoder {
	private final PrintEncoder inner;
	private final int maxWidth;

	public ScaleImageEncoder(PrintEncoder inner, int maxWidth) {
		this.inner = inner;
		this.maxWidth = maxWidth;
	}

	@Override
	public byte[] encode(PrintContent content, Printer printer) {
		content = scaleImages(content);
		return inner.encode(content, printer);
	}

	private PrintContent scaleImages(PrintContent source) {
		PrintContent.ContentBuilder builder = new PrintContent.ContentBuilder();
		PrintContent.Item item;
		int flags;
		int type;
		int count = source.getItems().size();
		for (int i = 0; i < count; ++i) {
			item = source.getItems().get(i);
			flags = item.getFlags();
			type = item.getType();

			if (item.isImage()) {
				Bitmap bmp = item.getBitmap();
				if (bmp != null) {
					int imgWidth = bmp.getWidth();
					int imgHeight = bmp.getHeight();

					if (imgWidth > maxWidth) {
						int targetWidth = maxWidth;
						// Height scales by the same ratio and is truncated, but never below 1:
						// 800x600 at maxWidth 384 gives 384x288, and 1000x1 gives 384x1 instead of
						// 0.
						int targetHeight = Math.max(1, (int) (imgHeight * ((double) targetWidth / imgWidth)));
						bmp = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
					}
					// Images already within maxWidth are re-wrapped unscaled in a new Item with
					// the same flags and type.
					builder.addItem(new PrintContent.Item(bmp, flags, type));
				}
			} else {
				// Every non-image item, including cut and QR code items, is passed through as the
				// same object.
				builder.addItem(item);
			}
		}

		builder.setCopies(source.getCopies());

		return builder.build();
	}
}
