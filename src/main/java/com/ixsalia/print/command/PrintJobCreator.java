/*
 * Builds PrintJobs for one printer, choosing an encoder for each job. A factory set through
 * setEncoderFactory takes precedence; otherwise the default factory returns a PlainEncoder when
 * the printer's paper width is exactly 2, and an EscPosEncoder for any other width, including 0. A
 * new encoder is created for each job, so per-encode state such as EscPosEncoder's line height is
 * not shared between jobs.
 */
package com.ixsalia.print.command;

import com.ixsalia.print.command.encoder.EscPosEncoder;
import com.ixsalia.print.command.encoder.PlainEncoder;

/**
 * 打印任务创建器
 * <p>将一个{@link com.ixsalia.print.command.PrintContent}转化成一个
 * {@link com.ixsalia.print.command.PrintJob}。</p>
 */
public class PrintJobCreator {
  private final PrintDevice device;
  private Printer printer;

  private final static PrintEncoder.EncoderFactory defaultFactory = new PrintEncoder.EncoderFactory() {

    @Override
    public PrintEncoder create(Printer printer) {
      // For example, a width of 58 or 80 selects ESC/POS, and only 2 selects plain output.
      if(printer.getPaperWidth() != 2) {
        return new EscPosEncoder();
      }

      return new PlainEncoder();
    }
  };

  private PrintEncoder.EncoderFactory factory = null;

  public PrintJobCreator(PrintDevice device, Printer printer) {
    this.device = device;
    this.printer  = printer;
  }

  public Printer getPrinter() {
    return this.printer;
  }

  /**
   * Package-private: jobs created after this call use the new printer, while existing jobs keep
   * the one they were given.
   */
  void setPrinter(Printer printer) {
    this.printer = printer;
  }

  public void setEncoderFactory(PrintEncoder.EncoderFactory factory) {
    this.factory = factory;
  }

  public PrintJob createJob(PrintContent content) {
    return new PrintJob(getPrinter(), content, createEncoder());
  }

  public PrintEncoder createEncoder() {
    if(factory != null) {
      return factory.create(printer);
    }
    return defaultFactory.create(printer);
  }
}
