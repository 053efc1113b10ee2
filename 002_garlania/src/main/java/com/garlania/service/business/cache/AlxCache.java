/*
 * Wraps a MapDB hash map as a key-value cache named by cacheName, stored in a file under the cache
 * directory or in memory when the test profile is active. After construction, init opens the store
 * and checks it by reading every entry. If opening fails or the data is unreadable, it deletes the
 * cache file and its write-ahead files and rebuilds an empty map. Each put and remove commits at
 * once, clear rebuilds the store, and an initialization progress event is published when setup
 * ends.
 */
package com.garlania.service.business.cache;

import com.garlania.IAlxInitializationProgressEventPublisher;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;

@Slf4j
public class AlxCache<K, V> implements ICache<K, V>, IAlxInitializationProgressEventPublisher {

  /**
   * Only this name has key and value serializers below; any other name throws
   * IllegalArgumentException when the map is created.
   */
  public static final String TILES_CACHE_NAME = "tiles-cache";
  private DB db;
  private HTreeMap<K, V> cache;
  /**
   * Built once from cacheDir plus cacheName, e.g. directory cache and name tiles-cache give
   * cache/tiles-cache.
   */
  private final Path cacheFilePath;
  private final String cacheDir;
  @Getter
  private final String cacheName;

  /**
   * Field-injected, so env and eventPublisher are still null in the constructor and are first
   * usable in init.
   */
  @Autowired
  Environment env;

  @Autowired
  private ApplicationEventPublisher eventPublisher;

  public AlxCache(String cacheDir, String cacheName) {
    this.cacheDir = cacheDir;
    this.cacheName = cacheName;
    this.cacheFilePath = Paths.get(cacheDir).resolve(cacheName);
  }

  @PostConstruct
  private void init() {
    // Any active profile named exactly test selects an in-memory store and skips all file
    // handling.
    if (Arrays.stream(env.getActiveProfiles()).anyMatch(s -> s.equals("test"))) {
      makeCacheInMemory();
    } else {
      makeCacheDir();
      try {
        makeCache();
      } catch (Exception e) {
        log.warn("Cache start with problems, need to recreate cache file");
        dropCacheAndMakeNew();
      }
    }
    publishInit();
  }

  private void makeCache() {
    log.debug("Starting cache {} initialization", cacheName);
    // closeOnJvmShutdown closes the database when the JVM exits, and cacheLRUEnable adds an LRU
    // instance cache.
    this.db = DBMaker.appendFileDB(this.cacheFilePath.toFile())
        .closeOnJvmShutdown()
        .cacheLRUEnable()
        .make();

    // makeOrGet reopens an existing map of this name or creates an empty one, so the serializers
    // must match those used when the file was written.
    this.cache = db
        .hashMapCreate(this.cacheName)
        .keySerializer(getKeySerializer(this.cacheName))
        .valueSerializer(getValueSerializer(this.cacheName))
        .counterEnable()
        .makeOrGet();
    checkForDataCorruptionsAndClearIfExist();
    log.debug("Cache path: {}", this.cacheFilePath);
    log.debug("Cache {} initialized.", this.cacheName);
  }

  private void makeCacheInMemory() {
    log.debug("Starting cache {} initialization", cacheName);
    this.db = DBMaker.memoryDB().make();
    this.cache = db
        .hashMapCreate(this.cacheName)
        .keySerializer(getKeySerializer(this.cacheName))
        .valueSerializer(getValueSerializer(this.cacheName))
        .counterEnable()
        .makeOrGet();
    checkForDataCorruptionsAndClearIfExist();
    log.debug("InMemory Cache {} initialized.", this.cacheName);
  }

  private void checkForDataCorruptionsAndClearIfExist() {
    if (this.db != null && !this.db.isClosed() && this.cache != null) {
      try {
        // reading the whole map surfaces corrupted entries
        this.cache.toString();
      } catch (Exception anyException) {
        log.warn("Data corruptions where detected");
        // clear closes the store, deletes its files and reopens an empty map, so every entry is
        // lost, not just the unreadable ones.
        this.clear();
      }
    }
  }

  private void dropCacheAndMakeNew() {
    try {

      Path cachePath = Paths.get(cacheDir);
      // Depth 1 lists only the directory's direct entries, not files in subdirectories.
      try (Stream<Path> paths = Files.walk(cachePath, 1)) {
        paths
          .filter(Files::isRegularFile)
          .forEach(file -> {
            try {
              log.debug("Backup cache file path: {}", file);
              // Only names beginning with the cache name plus .wal. match; for tiles-cache this
              // deletes tiles-cache.wal.0 but not the main tiles-cache file, which is handled
              // below.
              if(file.getFileName().toString().startsWith(cacheName+".wal.")) {
                Files.delete(file);
                log.debug("Backup cache file deleted at the path: {}", file);
                Thread.sleep(100);
              }
            } catch (IOException e) {
              log.warn("Cache {} deleted with problems, at the path: {}", cacheName, cacheFilePath);
              // A RuntimeException thrown inside forEach ends the walk, so files later in the
              // listing stay in place.
              throw new RuntimeException(e);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          });
      }
      if (Files.exists(this.cacheFilePath)) {
        Files.delete(this.cacheFilePath);
        log.debug("Cache file deleted {}", this.cacheFilePath);
        Thread.sleep(100);
      }
      log.debug("Cache {} dropped, at the path: {}", cacheName, cacheFilePath);
      // Exceptions from makeCache are not caught here, so a store that cannot be rebuilt makes
      // init fail.
      makeCache();
    } catch(IOException e){
      log.warn("Cache {} deleted with problems, at the path: {}", cacheName, cacheFilePath);
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @SneakyThrows
  private void makeCacheDir() {
    Path mapDbDir = Paths.get(cacheDir);
    Path alxDir = mapDbDir.getParent();
    // createDirectory creates one level only, so just the parent and the cache directory are made;
    // a missing higher ancestor makes it throw, rethrown unchecked by SneakyThrows.
    if (!Files.exists(alxDir)) {
      Files.createDirectory(alxDir);
    }
    if (!Files.exists(mapDbDir)) {
      Files.createDirectory(mapDbDir);
      log.debug("Created mapdb directory: {}", mapDbDir.toAbsolutePath());
    }
  }

  @Override
  public boolean hasKey(K k) {
    return cache.containsKey(k);
  }

  @Override
  public V get(K k) {
    return cache.get(k);
  }

  @Override
  public void put(K k, V v) {
    cache.put(k, v);
    // Committing after each write makes every change durable at once, at the cost of one commit
    // per call.
    db.commit();
  }

  @Override
  public void remove(K k) {
    cache.remove(k);
    db.commit();
  }

  @Override
  public void clear() {
    // The database is closed and both fields are nulled before its files are deleted and a new
    // file store is opened.
    db.close();
    this.cache = null;
    this.db = null;
    this.dropCacheAndMakeNew();
  }

  @Override
  public long size() {
    return cache.size();
  }

  private Serializer<?> getKeySerializer(String cacheName) {
    switch (cacheName) {
      case TILES_CACHE_NAME:
        // Tile keys are int arrays and values are byte arrays, matching the AlxCache<int[],
        // byte[]> bean type.
        return Serializer.INT_ARRAY;
      default:
        throw new IllegalArgumentException("Unknown cache key name: " + cacheName);
    }
  }

  private Serializer<?> getValueSerializer(String cacheName) {
    switch (cacheName) {
      case TILES_CACHE_NAME:
        return Serializer.BYTE_ARRAY;
      default:
        throw new IllegalArgumentException("Unknown cache value name: " + cacheName);
    }
  }

  public void publishInit() {
    publishInit(this.eventPublisher, this, "Initializing cache", cacheName);
  }
}
