/*
 * Spring service that answers tile requests by passing each call straight to the injected
 * TileManager, keeping no state of its own.
 */
package com.garlania.service.services.tile;

import com.garlania.service.business.map.TileManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TileService implements ITileService {

  private final TileManager tileManager;

  public TileService(TileManager tileManager) {
    this.tileManager = tileManager;
  }

  @Override
  public byte[] getTile(int x, int y, int z) {
    return tileManager.getTile(x, y, z);
  }

  /**
   * Returns whatever TileManager.clear reports; it is not part of ITileService, so callers need
   * this concrete type.
   */
  public boolean clear() {
    return tileManager.clear();
  }
}
