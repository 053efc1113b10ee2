/*
 * Migration that deletes the distances-cache and routes-cache files from the MapDB directory and
 * reports OK whatever happens.
 */
package com.garlania.service.business.cache.migration;

import com.garlania.service.business.migration.JavaMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class RoutesDataCacheMovingToDatabaseMigration implements JavaMigration {
  @Getter
  @Value("${cache.mapdb.dir}")
  private String cacheDir;

  @Override
  public Status execute() {
    Path cachePath = Paths.get(cacheDir);
    try {
      // Missing files are ignored. An I/O failure is only logged, and if the first deletion fails
      // the second is not tried, yet the status is still OK.
      Files.deleteIfExists(cachePath.resolve("distances-cache"));
      Files.deleteIfExists(cachePath.resolve("routes-cache"));
    } catch (IOException e) {
      log.warn("Failed to cleanup obsolete cache files", e);
    }
    return Status.OK;
  }
}
