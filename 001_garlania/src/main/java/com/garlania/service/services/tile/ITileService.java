/*
 * Contract for fetching one tile's raw bytes by its x, y and z coordinates.
 */
package com.garlania.service.services.tile;

public interface ITileService {
  byte[] getTile(int x, int y, int z);
}
