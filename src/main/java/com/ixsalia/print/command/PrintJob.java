/*
 * Tracks one print request: the target printer, its contents, the encoder chosen for it, and a
 * lifecycle state with timestamps. Each mark method records the current time and then calls
 * setState, which notifies the listener when one is set. The constructor requires a printer,
 * accepts null content (giving an empty contents list), and marks the job created at once.
 */
package com.ixsalia.print.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 打印任务
 */
public class PrintJob {

  final static int STATE_CREATED = 1;
  final static int STATE_QUEUED = 2;
  final static int STATE_PRINTING = 3;
  final static int STATE_FINISHED = 4;
  final static int STATE_FAILED = 5;

  private final ArrayList<PrintContent> contents = new ArrayList<>();
  private Printer  printer;
  private PrintEncoder encoder;
  /**
   * Zero means no state yet; it holds only until markCreated runs in the constructor.
   */
  private int state = 0;
  private StateListener listener = null;
  private int errorCode = -1;
  private String title = "";
  private String description;
  private long totalBytes = 0;
  private HashMap<String, String> params = new HashMap<>();
  private long createdTime = -1;
  private long queuedTime = -1;
  private long printingTime = -1;
  private long finishedTime = -1;

  public interface StateListener {
    void onStateChanged(PrintJob job, int state);
  }

  public PrintJob(Printer printer, PrintContent content, PrintEncoder encoder) {
    if(printer == null) {
      throw new NullPointerException("printer cannot be null");
    }
    this.printer = printer;
    if(content != null) {
      this.contents.add(content);
    }
    this.encoder = encoder;
    // PrintContent does not override toString, so this shows the printer name followed by Object's
    // default class-and-hash text, or "null".
    this.description = printer.getName() + ": " + (content != null ? content.toString() : "null");
    // At this point listener is still null, so the created transition is never reported to a
    // listener.
    markCreated();
  }

  public List<PrintContent> getContents() {
    // This is a read-only view; adding to it throws, but it reflects this job's list.
    return Collections.unmodifiableList(this.contents);
  }

  public Printer getPrinter() {
    return printer;
  }

  public PrintEncoder getEncoder() {
    return encoder;
  }

  public void markCreated() {
    this.createdTime = System.currentTimeMillis();
    setState(STATE_CREATED);
  }

  public void markQueued() {
    this.queuedTime = System.currentTimeMillis();
    setState(STATE_QUEUED);
  }

  public void markPrinting() {
    this.printingTime = System.currentTimeMillis();
    setState(STATE_PRINTING);
  }

  public void markFinished() {
    this.finishedTime = System.currentTimeMillis();
    setState(STATE_FINISHED);
  }

  public void markFailed() {
    // Failure shares finishedTime with success; only the state tells the two apart.
    this.finishedTime = System.currentTimeMillis();
    setState(STATE_FAILED);
  }

  public void setState(int state) {

    // No transition rules are enforced; any int is stored and passed on, even if it is out of
    // order or repeated.
    this.state = state;

    if(this.listener != null) {
      this.listener.onStateChanged(this, state);
    }
  }

  public void setErrorCode(int errcode) {
    this.errorCode = errcode;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String toString() {
    return description;
  }

  public long getTotalBytes() { return this.totalBytes; }

}
