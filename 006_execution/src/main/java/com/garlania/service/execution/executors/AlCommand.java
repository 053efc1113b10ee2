/*
 * Commands an AnyLogic experiment host accepts, each paired with the text code it is sent as.
 */
package com.garlania.service.execution.executors;

public enum AlCommand {
  RUN("run"),
  STOP("stop"),
  PAUSE("pause"),
  SET_SPEED("setspeed");

  private final String alCode;

  AlCommand(String alCode) {
    this.alCode = alCode;
  }

  public String getAlCode() {
    return alCode;
  }
}
