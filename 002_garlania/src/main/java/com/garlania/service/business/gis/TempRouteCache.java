/*
 * Memoizes one route per coordinate array in an access-ordered LinkedHashMap, so every lookup
 * marks its entry as recent and the least recently used entry is dropped once the map holds more
 * than MAX_SIZE.
 */
package com.garlania.service.business.gis;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A short-lived cache of routes by their coordinates: it keeps the most recently used routes and
 * forgets the oldest beyond its size.
 */
public class TempRouteCache<T> {

    private static final int MAX_SIZE = 10_000;

    /**
     * Arrays compare by content, so a fresh array with the same numbers finds the same entry.
     */
    private record Key(double[] coords) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && Arrays.equals(coords, other.coords);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(coords);
        }
    }

    private final Map<Key, T> routes = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, T> eldest) {
            return size() > MAX_SIZE;
        }
    };

    /**
     * The cached route of the coordinates, loaded and kept on the first request.
     */
    public synchronized T get(double[] coords, Function<double[], T> loader) {
        // The clone keeps a caller's later changes to its array out of the stored key; loads run
        // under the lock.
        return routes.computeIfAbsent(new Key(coords.clone()), key -> loader.apply(key.coords()));
    }
}
