package com.ixsalia.print.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array that the encoders append commands and data to.
 */
public class ByteBuilder extends ByteArrayOutputStream {

  public ByteBuilder(int initialSize) {
    super(initialSize);
  }

  public void append(byte[] data) {
    // Appends the whole array. A null array throws NullPointerException on data.length.
    write(data, 0, data.length);
  }
}
