/*
 * Holds the thread count passed in, unchanged, for executors to read.
 */
package com.garlania.service.execution.executors;

import lombok.Getter;

public class ExecutorSettings {

  @Getter private final int nThreads;

  public ExecutorSettings(int numberOfThreads) {
    this.nThreads = numberOfThreads;
  }
}
