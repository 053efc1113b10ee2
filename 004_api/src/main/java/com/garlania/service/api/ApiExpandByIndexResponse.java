package com.garlania.service.api;

/**
 * Response of an expand by index.
 */

public class ApiExpandByIndexResponse {

  /**
   * Whether the table has to be refreshed
   */
  public Boolean isRefreshTable = false;

}
