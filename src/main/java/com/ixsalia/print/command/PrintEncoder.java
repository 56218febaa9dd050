/*
 * Converts a PrintContent into bytes for a Printer; the nested factory creates an encoder for a
 * given printer.
 */
package com.ixsalia.print.command;

public interface PrintEncoder {

  /**
   * 工厂接口
   * <p>根据打印机选择并创建一个PrintEncoder。</p>
   */
  public static interface EncoderFactory {

    PrintEncoder create(Printer printer);

  }

  byte[] encode(PrintContent content, Printer printer);

}
