/*
 * A named thread carrying a volatile canceled flag that cancel sets and isCanceled reads across
 * threads.
 */
package com.garlania.service.business.util;

public class CancelableThread extends Thread {

  private volatile boolean canceled;

  public CancelableThread(Runnable runnable, String name) {
    super(runnable, name);
  }

  public boolean isCanceled() {
    return this.canceled;
  }

  public void cancel() {
    this.canceled = true;
  }
}
