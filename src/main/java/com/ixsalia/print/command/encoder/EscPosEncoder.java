/*
 * Turns a PrintContent into an ESC/POS byte stream. encode first resolves the line height used for
 * bitmaps, then writes an init command, builds the body once by dispatching each item on its type,
 * repeats that body once per copy, and appends an empty footer. Text is sent either as encoded
 * characters with size, underline and alignment commands, or, when TextUtils says so, as a
 * rendered bitmap. The public and protected steps let subclasses override single parts of the
 * output.
 */
package com.ixsalia.print.command.encoder;

import android.graphics.Bitmap;
import android.text.Layout;

import com.ixsalia.print.command.PrintContent;
import com.ixsalia.print.command.PrintEncoder;
import com.ixsalia.print.command.Printer;
import com.ixsalia.print.command.escpos.EscPosCommands;
import com.ixsalia.print.util.ByteBuilder;
import com.ixsalia.print.util.TextUtils;

import okio.Buffer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class EscPosEncoder implements PrintEncoder {

	/**
	 * Instance state written at the start of every encode and read by both bitmap paths, so it is
	 * only valid during an encode call.
	 */
	protected int lineHeight = 58;

	/**
	 * Precedence: content density, then the printer's paper width, then 58.
	 */
	protected void resolveLineHeight(PrintContent content, Printer printer) {
		if (content.getDensity() != 0) {
			// For example, density 0 on a printer with paper width 80 gives 80; if both are 0, the
			// result is 58.
			this.lineHeight = content.getDensity();
		} else {
			if (printer.getPaperWidth() != 0) {
				this.lineHeight = printer.getPaperWidth();
			} else {
				lineHeight = 58;
			}
		}
	}

	@Override
	public byte[] encode(PrintContent content, Printer printer) {
		// Must run before the body is built, because the image encoders read lineHeight.
		resolveLineHeight(content, printer);

		Buffer result = new Buffer();
		byte[] bytes;

		// Output order is init bytes, then the body repeated per copy, then encodeFooter's
		// bytes, which are empty here.
		bytes = encodeHeader(printer, content);
		result.write(bytes);

		Buffer body = repeatBody(printer, content, content.getCopies());
		// This write moves the bytes out of body into result, leaving body empty.
		result.write(body, body.size());

		bytes = encodeFooter(printer, content);
		result.write(bytes);

		return result.readByteArray();
	}

	public byte[] encodeLineSpacing(Printer printer) {
		return EscPosCommands.lineSpacing((byte) 0, (byte) 50, (byte) 44);
	}

	public Buffer buildBody(Printer printer, PrintContent content) {
		Buffer result = new Buffer();
		byte[] output;

		for (PrintContent.Item item : content.getItems()) {
			// Dispatch order decides the encoding: an image check comes first, and anything not
			// matched here, including text and PDF417 items, goes to encodeItem.
			if (item.isImage()) {
				output = encodeImage(printer, item);
			} else if (item.isBarcode()) {
				output = encodeLineSpacing(printer);
			} else if (item.isSeparator()) {
				output = encodeSeparator(printer);
			} else if (item.isCutCommand()) {
				output = encodeCut(printer);
			} else if (item.isQrCode()) {
				output = encodeQrCode(printer, item);
			} else {
				if (item.getType() == 0) {
					// Type code 0 means the value is already a byte array and is written
					// unchanged; any other value type there would fail the cast.
					output = (byte[]) item.value;
				} else {
					output = encodeItem(printer, item);
				}
			}
			result.write(output);
		}

		return result;
	}

	public byte[] encodeHeader(Printer printer, PrintContent content) {
		return EscPosCommands.init();
	}

	public Buffer repeatBody(Printer printer, PrintContent content, int copies) {
		Buffer result = new Buffer();
		Buffer body = buildBody(printer, content);

		for (int i = 0; i < copies; ++i) {
			// copyTo leaves body intact, so the same bytes can be copied again on each pass; for
			// copies 2, the body appears twice back to back.
			body.copyTo(result, 0, body.size());
		}
		return result;
	}

	public byte[] encodeItem(Printer printer, PrintContent.Item item) {

		// Text that TextUtils flags is printed as a rendered bitmap instead of encoded
		// characters.
		if (TextUtils.shouldRenderAsImage(item.getText())) {
			return encodeTextAsImage(printer, item);
		} else {
			return encodePlainText(printer, item);
		}
	}

	protected byte[] encodeTextAsImage(Printer printer, PrintContent.Item item) {
		ByteBuilder builder = new ByteBuilder(0);
		String text = item.getText();
		int align = 0;
		Layout.Alignment alignment = item.getAlignment();
		// The Layout alignment is mapped back to the 0/1/2 code; ALIGN_NORMAL keeps the default 0.
		switch (alignment) {
		case ALIGN_CENTER: {
			align = 1;
			break;
		}
		case ALIGN_OPPOSITE: {
			align = 2;
			break;
		}
		}
		boolean isDoubleWidth = item.isDoubleWidth();
		boolean isDoubleHeight = item.isDoubleHeight();
		Bitmap bmp = TextUtils.renderText(text, isDoubleWidth,
				isDoubleHeight, lineHeight);
		// With auto-wrap, a separate align command precedes a plain bitmap; otherwise
		// alignedBitmap positions the image by itself.
		if (printer.isAutoWrap()) {
			byte[] data = EscPosCommands.align((byte) align);
			builder.append(data);
			data = EscPosCommands.bitmap(bmp, lineHeight);
			builder.append(data);
		} else {
			byte[] data = EscPosCommands.alignedBitmap(bmp, lineHeight, align);
			builder.append(data);
		}
		return builder.toByteArray();
	}

	protected byte[] encodePlainText(Printer printer, PrintContent.Item item) {
		ByteBuilder builder = new ByteBuilder(0);

		// 设置下划线
		byte[] data;
		// Underline is written explicitly as on or off for every item, so one item's setting does
		// not carry into the next.
		if (item.isUnderlined()) {
			data = EscPosCommands.underline((byte) 1);
		} else {
			data = EscPosCommands.underline((byte) 0);
		}

		builder.append(data);
		
		data = EscPosCommands.characterSize((byte)0);
		builder.append(data);

		// Under the ESC/POS character-size byte, the high nibble scales width and the low nibble
		// scales height: 0x11 doubles both, 0x01 doubles height only, and 0x10 doubles width only.
		if (item.isDoubleHeight() && item.isDoubleWidth()) {

			// 设置字体放大、同时放大宽度和高度
			data = EscPosCommands.characterSize((byte) 0x11);
		} else if (item.isDoubleHeight() && !item.isDoubleWidth()) {

			// 设置字体放大、同时放大高度
			data = EscPosCommands.characterSize((byte) 0x1);
		} else if (!item.isDoubleHeight() && item.isDoubleWidth()) {

			// 设置字体放大、同时放大宽度
			data = EscPosCommands.characterSize((byte) 0x10);
		} else {

			data = EscPosCommands.characterSize((byte) 0);
		}
		builder.append(data);

		Layout.Alignment alignment = item.getAlignment();
		int align = 0;
		switch (alignment) {
		case ALIGN_CENTER: {
			align = 1;
			break;
		}
		case ALIGN_OPPOSITE: {
			align = 2;
			break;
		}
		}

		data = EscPosCommands.align((byte) align);
		builder.append(data);

		try {
			String text = item.getText();
			// Code-page text is encoded as cp864 under code page 28, then the code page is reset
			// to 0 so later text uses the default table.
			if (item.isCodePageMode()) {
				builder.append(EscPosCommands.beginCodePage());
				byte[] selectCodePage = EscPosCommands.codePage((byte) 28);
				builder.append(selectCodePage);
				byte[] textBytes = text.getBytes(Charset
						.forName("cp864"));

				builder.append(textBytes);
				byte[] resetCodePage = EscPosCommands.codePage((byte) 0);
				builder.append(resetCodePage);
				builder.append(EscPosCommands.endCodePage());

			} else {
				// Non-code-page text is encoded as TIS-620 when it is Thai and as GB18030
				// otherwise.
				if(TextUtils.isThai(text)){
					data = text.getBytes("TIS-620");
				}else{
					data = text.getBytes("GB18030");
				}
				builder.append(data);
			}
			builder.append(EscPosCommands.lineFeed());

		} catch (UnsupportedEncodingException e) {
			// If the named encoding is unavailable, the whole item yields null rather than partial
			// bytes.
			return null;
		}

		return builder.toByteArray();
	}

	public byte[] encodeFooter(Printer printer, PrintContent content) {
		return new byte[] {};
	}

	public byte[] encodeSeparator(Printer printer) {
		return EscPosCommands.separator((byte) 1);
	}

	public byte[] encodeCut(Printer printer) {
		return EscPosCommands.cut(1, 1);
	}

	public byte[] encodeImage(Printer printer, PrintContent.Item item) {
		// Returns null for an item that is not an image or has no Bitmap value.
		if (!item.isImage()) {
			return null;
		}

		Bitmap bmp = item.getBitmap();
		if (bmp == null) {
			return null;
		}

		ByteBuilder builder = new ByteBuilder(0);
		// Layout.Alignment(0:左对齐，1：居中，2：右对齐)
		Layout.Alignment alignment = item.getAlignment();
		int align = 0;
		if (alignment.compareTo(Layout.Alignment.ALIGN_NORMAL) == 0) {
			align = 0;
		} else if (alignment.compareTo(Layout.Alignment.ALIGN_OPPOSITE) == 0) {
			align = 2;
		} else if (alignment.compareTo(Layout.Alignment.ALIGN_CENTER) == 0) {
			align = 1;
		}
		// Same branching as encodeTextAsImage; in the non-wrapping branch, an init command and a
		// line feed come before the aligned bitmap, which resets printer settings in the middle of
		// the body.
		if (printer.isAutoWrap()) {
			byte[] buffer = EscPosCommands.align((byte) align);
			builder.append(buffer);
			buffer = EscPosCommands.bitmap(bmp, lineHeight);
			builder.append(buffer);
		} else {
			byte[] buffer = EscPosCommands.init();
			builder.append(buffer);

			byte[] array = EscPosCommands.lineFeed();
			builder.append(array);
			
			array = EscPosCommands.alignedBitmap(bmp, lineHeight, align);
			builder.append(array);
		}
		return builder.toByteArray();
	}

	public byte[] encodeQrCode(Printer printer, PrintContent.Item item) {
		// The payload is read through getText, so a non-string value is encoded as its toString()
		// form.
		return EscPosCommands.qrCode(item.getText());
	}
}
