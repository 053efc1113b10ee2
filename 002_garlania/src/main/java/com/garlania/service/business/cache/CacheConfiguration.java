/*
 * Reads the MapDB directory from the cache.mapdb.dir property and exposes a single tiles cache
 * bean with int-array keys and byte-array values.
 */
package com.garlania.service.business.cache;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheConfiguration {

  @Getter
  @Value("${cache.mapdb.dir}")
  private String cacheDir;

  @Bean
  public AlxCache<int[], byte[]> tilesCache() {
    return new AlxCache<>(cacheDir, AlxCache.TILES_CACHE_NAME);
  }

}
