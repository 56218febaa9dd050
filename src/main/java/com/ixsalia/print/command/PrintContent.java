/*
 * Holds an ordered list of print items plus job-wide settings (copies, cut, density, line spacing)
 * that an encoder reads to produce device bytes. ContentBuilder is the usual way to fill it: each
 * append packs alignment and style into an Item's flags word, and build() then adds a closing
 * separator if needed and copies the builder's settings onto the content. Item exposes predicates
 * over its type code and flag bits, which encoders use to choose how to encode each entry.
 */
package com.ixsalia.print.command;

import android.graphics.Bitmap;
import android.text.Layout;

import com.support.errors.runtime.compat.util.log.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印内容
 * <p>需通过{@link PrintEncoder}将打印内容转换成设备能识别的指令。</p>
 */
public class PrintContent {

  /**
   * Insertion order is print order; getItems returns this same list, so whatever a caller adds or
   * removes through it changes what gets encoded.
   */
  private final ArrayList<Item> items = new ArrayList<Item>();
  private final HashMap<String, String> extras = new HashMap<>();

  /**
   * EscPosEncoder writes the encoded body this many times; zero or a negative value yields an
   * empty body.
   */
  private int  copies = 1;
  private boolean cutEnabled = true;
  private boolean drawerEnabled = true;
  private boolean beepEnabled = true;
  /**
   * Zero means unset; EscPosEncoder then falls back to the printer's paper width and then to 58.
   */
  private int density = 0;
  private int lineSpacing = 0;

  public int getDensity() {
    return density;
  }

  public void setDensity(int density) {
    this.density = density;
  }

  public int getLineSpacing() { return lineSpacing;  }

  public void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  /**
   * Unlike addItem, this performs no null check and always appends, even when value is null.
   */
  public void addObject(Object value, int flags, int type) {
    Item item = new Item(value, flags, type);
    items.add(item);
  }

  /**
   * The align argument becomes the whole flags word, so callers may pass style bits here as well
   * as alignment.
   */
  public void addText(String text, int align) {
    Item item = new Item(text, align, Item.TYPE_TEXT);
    items.add(item);
  }

  public void addItem(Item item) {
    if(item == null) {
      return;
    }
    items.add(item);
  }

  public int getCopies() {
    return copies;
  }

  public void setCopies(int copies) {
    this.copies = copies;
  }

  public ArrayList<Item> getItems() {
    return items;
  }

  public boolean getCutEnabled() {
    return cutEnabled;
  }

  public void setCutEnabled(boolean enabled) {
    this.cutEnabled  =enabled;
  }

  public boolean getDrawerEnabled() {
    return drawerEnabled;
  }

  public boolean getBeepEnabled() {
    return beepEnabled;
  }

  /**
   * 构造打印内容的协助类
   */
  public static class ContentBuilder {
    private PrintContent content;
    private boolean hasContent = false;
    private boolean autoFeed = true;
    private boolean footerAdded = false;
    /**
     * build() copies these onto the content, replacing anything set on the content directly; if
     * never set, the content ends up with zero.
     */
    private int density;
    private int lineSpacing;

    public ContentBuilder(PrintContent content, boolean autoFeed) {
      this.content = content;
      this.autoFeed = autoFeed;
      this.footerAdded = false;
      this.hasContent = false;
    }

    public ContentBuilder() {
      this(new PrintContent(), true);
    }

    public void setDensity(int density) {
      this.density = density;
    }
    public void setLineSpacing(int lineSpacing) { this.lineSpacing = lineSpacing; }

    public ContentBuilder appendText(String text) {
      return appendAlignedText(text, 0);
    }

    public ContentBuilder appendStyledText(String text, boolean isUnderline,
                                           boolean isBoldStyle, int align,
                                           boolean isDoubleWidth, boolean isDoubleHeight) {
      // Alignment is added, not masked, so it must stay within 0–2; a value of 4 would read back
      // as underline. For example, centred, underlined, bold, double-height text gives 1 + 4 + 8 +
      // 32 = 45.
      int flags = align + (isUnderline ? 4 : 0x0)
          + (isBoldStyle     ? 8 : 0x0)
          + (isDoubleWidth   ? 16 : 0x0)
          + (isDoubleHeight  ? 32 : 0x0);

      content.addText(text, flags);
      // This flag drives both the automatic trailing line feed and the cut setting in build().
      this.hasContent = true;
      return this;
    }

    public ContentBuilder appendAlignedText(String text, int align) {
      return appendAlignedTextWithFlags(text, align, 0);
    }

    /**
     * The align argument is the alignment (0 left, 1 centre, 2 right); extraFlags picks a size: 0
     * normal, 1 double height, 2 double width, 3 both. Any other size appends nothing.
     */
    public ContentBuilder appendAlignedTextWithFlags (String text, int align, int extraFlags) {

      switch(extraFlags) {
        case 0:
          appendStyledText(text, false, false, align, false, false);
          break;

        case 1:
          appendStyledText(text, false, false, align, false, true);
          break;

        case 2:
          appendStyledText(text, false, false, align, true, false);
          break;

        case 3:
          appendStyledText(text, false, false, align, true, true);
          break;
      }

      return this;
    }

    public ContentBuilder appendImage(Bitmap bmp, int align) {
      // 0x40 marks an image, and the low two bits carry alignment; any align other than 1 or 2
      // stays left. getAlignment masks with 3, so 0x42 reads back as right.
      int flags = 0x40;
      switch (align) {
        case 1:
          flags = 0x41;
          break;
        case 2:
          flags = 0x42;
          break;
      }

      content.addObject(bmp, flags, Item.TYPE_BITMAP);
      this.hasContent = true;
      return this;
    }

    public ContentBuilder appendBarcode(String data, String type, int align) {
      return appendBarcodeWithSize(data, type, 80, 2, 4, align);
    }

    public ContentBuilder appendBarcodeWithSize(String barcode, String format, int height, int narrow, int wide, int align) {

      // Only the alignment goes into flags; the barcode parameters travel as a JSON string stored
      // under the PDF417 type code.
      int flags = align;

      try {
        JSONObject json = new JSONObject();
        json.put("barcode", barcode);
        json.put("type", format);
        json.put("height", height);
        json.put("narrow", narrow);
        json.put("wide", wide);

        content.addObject(json.toString(), flags, Item.TYPE_PDF417);
      }
      catch (JSONException e) {
        // On a JSON failure nothing is appended, but hasContent is still set below.
        ErrorLogger.log(e);
      }

      this.hasContent = true;
      return this;
    }

    public ContentBuilder setCopies(int copies) {
      content.setCopies(copies);
      return this;
    }

    public ContentBuilder appendLineFeed() {
      // An empty-string separator item; setting footerAdded stops build() from adding a second
      // one.
      content.addObject("", 0, Item.TYPE_SEPARATOR);
      this.footerAdded = true;
      return this;
    }

    public ContentBuilder addItem(PrintContent.Item item) {
      // Does not set hasContent, so content built only through addItem gets no automatic line feed
      // and has cutting turned off.
      content.addItem(item);
      return this;
    }

    public PrintContent build() {
      // For example, appendText("A") followed by build() yields [text, separator]; calling
      // appendLineFeed first leaves a single separator.
      if(this.autoFeed    &&
         this.hasContent  &&
         !this.footerAdded) {
        // 在构造PrintContent之前，如果尚未添加结尾，则自动添加之
        appendLineFeed();
      }

      // This overwrites any earlier setCutEnabled call on the content: cutting is on exactly when
      // an append method added printable content.
      content.setCutEnabled(this.hasContent);
      content.setDensity(density);
      content.setLineSpacing(lineSpacing);
      return content;
    }
  }

  /**
   * One printable entry: a payload object, a type code from the TYPE_ constants (0 is read by
   * EscPosEncoder as raw bytes), and a flags word.
   */
  public static class Item {

    static final int TYPE_TEXT = 1;
    static final int TYPE_BITMAP = 2;
    static final int TYPE_BARCODE = 3;
    static final int TYPE_SEPARATOR = 4;
    static final int TYPE_CUT = 5;
    static final int TYPE_PDF417 = 6;


    static final int TYPE_QR_CODE = 7;

    /**
     * 保存字符串、图片或二进制数据
     */
    public Object value;
    /**
     * Bit layout: 0x3 alignment, 0x4 underline, 0x8 bold, 0x10 double width, 0x20 double height,
     * 0x40 image marker, 0x400 code-page text.
     */
    public int flags;
    public int type;

    public Item(Object value, int flags, int type) {
      this.value = value;
      this.flags = flags;
      this.type = type;
    }

    public boolean isUnderlined( ) {
      return (flags & 4) != 0;
    }

    public boolean isDoubleWidth( ) {
      return (flags & 0x10) != 0;
    }

    public boolean isDoubleHeight( ) {
      return (flags & 0x20) != 0;
    }

    public boolean isText() {
      return this.type == TYPE_TEXT;
    }

    public String getText() {
      if(isText() && value instanceof String) {
        return (String)value;
      }

      // For non-text items this returns value.toString(); a barcode item added by the builder, for
      // example, returns its JSON string.
      return value.toString();
    }

    public Layout.Alignment getAlignment() {
      // Only the low two bits count; the value 3 falls through to ALIGN_NORMAL, the same as 0.
      switch(this.flags & 0x3) {
        case 0:
          return Layout.Alignment.ALIGN_NORMAL;
        case 1:
          return Layout.Alignment.ALIGN_CENTER;
        case 2:
          return Layout.Alignment.ALIGN_OPPOSITE;
      }

      return Layout.Alignment.ALIGN_NORMAL;
    }

    public boolean isBarcode () {
      return this.type == TYPE_BARCODE;
    }

    public boolean isImage() {
      return this.type == TYPE_BITMAP;
    }

    public boolean isPdf417() { return this.type == TYPE_PDF417; }

    public Bitmap getBitmap() {
      // Returns null when the item is not an image or its value is not a Bitmap, so callers must
      // check.
      if(isImage() && value instanceof Bitmap) {
        return (Bitmap)value;
      }

      return null;
    }

    public boolean isSeparator() {
      return this.type == TYPE_SEPARATOR;
    }

    public boolean isCutCommand() {
      return this.type == TYPE_CUT;
    }

    public boolean isCodePageMode() {
      return (this.flags & 0x400) != 0;
    }

    public boolean isQrCode() {
      return this.type == TYPE_QR_CODE;
    }

    public int getFlags () {
       return flags;
    }

    public int getType () {
      return type;
    }
  }

}
