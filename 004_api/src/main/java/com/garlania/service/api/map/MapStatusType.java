/*
 * Map status values: EMPTY, or one of three processing steps.
 */
package com.garlania.service.api.map;

public enum MapStatusType {
  EMPTY,
  PROCESSING_CONNECTIONS,
  DOWNLOAD_ROUTES,
  DOWNLOAD_DISTANCES
}
