/*
 * Creates CancelableThread instances for executors, each given the same name that was passed to
 * the constructor.
 */
package com.garlania.service.business.util;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

public class CancelableThreadFactory implements ThreadFactory {

  private final String name;

  public CancelableThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(@NotNull Runnable r) {
    Thread thread = new CancelableThread(r, this.name);
    // Daemon threads do not keep the JVM running once the non-daemon threads have ended.
    thread.setDaemon(true);
    return thread;
  }
}
