/*
 * Extends ApiTORC with shipments per period, which may be null, a minimum load ratio and a
 * time-window flag.
 */
package com.garlania.service.api.experiment;

public class ApiCTORC extends ApiTORC {
  public Integer shipmentsPerPeriod;
  public double minLoadRatio;
  public boolean useTimeWindows;
}
