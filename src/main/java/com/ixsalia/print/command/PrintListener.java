/*
 * Callback pair: accepts filters by Printer, and onJob receives a PrintJob.
 */
package com.ixsalia.print.command;

public interface PrintListener {

  void onJob(PrintJob job);

  boolean accepts(Printer printer);

}
