/*
 * Supplies road distances and route geometries for quantized coordinate pairs, looking each key up
 * in stores before asking the routing client and falling back to straight-line values when the
 * response has no usable path. Single lookups go cache or repository, then download, then write
 * back. The two bulk ensure methods fan keys out to a shared pool, wait on the futures in
 * submission order, report progress through a callback and count how each key was resolved. The
 * Caffeine hot cache holds distances only; routes live in the repository alone.
 */
package com.garlania.service.business.gis;

import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.gis.primitives.BoundingBox;
import com.garlania.service.business.gis.primitives.Distance;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.gis.primitives.Route;
import com.garlania.service.business.gis.primitives.RouteChunk;
import com.garlania.service.business.restclients.routes.AlxRoutesClient;
import com.garlania.service.business.restclients.routes.model.AlxRoutesPath;
import com.garlania.service.business.restclients.routes.model.AlxRoutesResponse;
import com.garlania.service.business.util.CancelableThreadFactory;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RouteManager {

    private final RouteRepository routeRepository;
    private final AlxRoutesClient alxRoutesClient;
    /**
     * Fixed pool of 100 threads, shared by both ensure methods; the synchronized modifiers keep
     * those two from running at once on one instance.
     */
    private final ExecutorService executor;
    /**
     * Holds distances only; an entry expires 15 minutes after its last read or write. It is filled
     * by getDistance and ensureDistancesLoaded and emptied by clear.
     */
    private final Cache<QuantizedCoordinates, Distance> distancesHotCache;

    /**
     * Only the repository and client are injected; the cache and the pool are built per instance
     * here.
     */
    public RouteManager(RouteRepository routeRepository, AlxRoutesClient alxRoutesClient) {
        this.routeRepository = routeRepository;
        this.alxRoutesClient = alxRoutesClient;
        distancesHotCache = Caffeine.newBuilder()
                .expireAfterAccess(15, TimeUnit.MINUTES)
                .build();
        executor = Executors.newFixedThreadPool(100, new CancelableThreadFactory("alx-route-manager-%s"));
    }

    /**
     * Progress snapshot passed to callbacks: current counts finished or skipped keys, and total is
     * the size of the key set.
     */
    public record ResourceLoadingData(int current, int total) {
    }

    /**
     * Resolves in three tiers: hot cache, then repository (a hit is copied into the hot cache),
     * then a download that is written to both. Only the download step is wrapped, so its failure
     * is logged and rethrown as RuntimeException, while repository errors pass through unwrapped.
     */
    @Nonnull
    public Distance getDistance(@Nonnull QuantizedCoordinates key) throws RuntimeException {
        // 1) hot cache
            Distance hotCacheValueDistance = distancesHotCache.getIfPresent(key);
            if (hotCacheValueDistance != null) {
                return hotCacheValueDistance;
            }
            // 2) get from the repository
            Distance dbValueDistance = routeRepository.getDistance(key);
            if (dbValueDistance != null) {
                // save to hot cache
                distancesHotCache.put(key, dbValueDistance);
                return dbValueDistance;
            }
            // 4) download it
            try {
                // A straight-line fallback still counts as a result, so it is persisted and cached
                // just like a real road distance.
                Distance distance = downloadDistanceOrGetVectorized(key);
                // 5) save to the repository
                routeRepository.saveDistance(key, distance);
                // 6) save to the hot cache
                distancesHotCache.put(key, distance);
                // 7) return
                return distance;
            } catch (Exception e) {
                log.error("Error on distance getting");
                throw new RuntimeException(e);
            }
    }

    /**
     * Same flow as getDistance without the hot-cache tier: a stored route is returned directly,
     * otherwise one is downloaded or built as a straight segment and saved first. Only the raw
     * route is saved here; no simplifications or chunks are produced.
     */
    @Nonnull
    public Route getRoute(@Nonnull QuantizedCoordinates key) throws RuntimeException {
        // 2) get from the repository
        Route dbValueRoute = routeRepository.getRoute(key);
        if (dbValueRoute != null) {
            return dbValueRoute;
        }
        // 3) download it
        try {
            Route route = downloadRouteOrGetStraight(key);
            // 4) save to the repository
            routeRepository.saveRoute(key, route);
            // 5) return
            return route;
        } catch (Exception e) {
            log.error("Error on route getting");
            throw new RuntimeException(e);
        }
    }

    // public interface, synchronized - no parallel loading allowed
    public synchronized void ensureRoutesLoaded(@Nonnull Set<QuantizedCoordinates> keys, boolean preprocessing, BooleanSupplier terminateCondition, Consumer<ResourceLoadingData> callback) throws RuntimeException {
        // All tasks are submitted before any is awaited, so keys load in parallel on the pool
        // while this thread only waits.
        ConcurrentLinkedQueue<Future<Boolean>> loadQueue = new ConcurrentLinkedQueue<>();
        // Counters are updated from pool threads, hence atomics; completed includes skipped keys,
        // so progress can reach the total even after termination.
        AtomicLong completed = new AtomicLong(0);
        AtomicLong terminated = new AtomicLong(0);
        AtomicLong missingN = new AtomicLong(0);
        AtomicLong rawN = new AtomicLong(0);
        AtomicLong preprocessedN = new AtomicLong(0);
        for (var key : keys) {
            loadQueue.add(executor.submit(() -> {
                // early signal break if needed
                if (terminateCondition != null && terminateCondition.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    completed.incrementAndGet();
                    terminated.incrementAndGet();
                    return true;
                }
                RouteRepository.RouteGeometryState routeGeometryState = routeRepository.getRouteGeometryState(key);
                // Example: with preprocessing false, a MISSING key gets only its raw route saved
                // and a RAW_GEOMETRY key is just counted; with it true, both end with
                // simplifications and chunks stored.
                switch (routeGeometryState) {
                    case MISSING -> { // 3. if not exists - load actual and save simplified
                        // 4) download it
                        Route route = downloadRouteOrGetStraight(key);
                        // 5) save to the repository
                        routeRepository.saveRoute(key, route);
                        if (preprocessing) {
                            // 6) simplify
                            Map<RouteSimplificationUtils.SimplificationLevel, Route> simplificationMap = RouteSimplificationUtils.simplify(route);
                            // 7) chunk
                            List<RouteChunk> chunksList = RouteSimplificationUtils.chunk(route);
                            // 8) save simplifications and chunks
                            routeRepository.saveRouteGeometryPreprocessings(key, simplificationMap, chunksList);
                        }
                        // Counted only after the saves succeed, so a failed download or save
                        // leaves the key out of every count.
                        missingN.incrementAndGet();
                    }
                    case RAW_GEOMETRY -> { // 4. if exists but not prepared - prepare and save
                        if (preprocessing) {
                            // 5) load
                            Route route = routeRepository.getRoute(key);
                            if (route == null) {
                                // The state said geometry exists, so a null read is treated as a
                                // failure; it surfaces as an ExecutionException in the waiting
                                // loop and cancels the rest.
                                throw new IllegalStateException();
                            }
                            // 6) simplify
                            Map<RouteSimplificationUtils.SimplificationLevel, Route> simplificationMap = RouteSimplificationUtils.simplify(route);
                            // 7) chunk
                            List<RouteChunk> chunksList = RouteSimplificationUtils.chunk(route);
                            // 8) save simplifications and chunks
                            routeRepository.saveRouteGeometryPreprocessings(key, simplificationMap, chunksList);
                        }
                        rawN.incrementAndGet();
                    }
                    case PREPROCESSED_GEOMETRY -> { // 5. if prepared do nothing
                        preprocessedN.incrementAndGet();
                    }
                }
                completed.incrementAndGet();
                return true;
            }));
        }
        long lastLog = System.currentTimeMillis();
        // Futures are awaited in submission order, so a failure is seen only when its future is
        // reached, and a slow early key holds back progress reports even if later keys are done.
        while (!loadQueue.isEmpty()) {
            var future = loadQueue.poll();
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("Error on route ensuring, interrupting whole queue");
                // Remaining futures are cancelled with interruption: tasks not yet started never
                // run, and started ones see the interrupt only where their calls react to it.
                loadQueue.forEach(f -> f.cancel(true));
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            // Reports at most once per 2000 ms and only after a future finishes, so a run shorter
            // than two seconds never calls the callback. Example: with 500 keys and 180 done once
            // 2.1 s have passed, the callback gets ResourceLoadingData(180, 500).
            if ((now - lastLog) >= 2000) {
                log.debug("\troutes ensuring progress: {}/{}", completed.get(), keys.size());
                callback.accept(new ResourceLoadingData((int) completed.get(), keys.size()));

                lastLog = now;
            }
        }
        // Terminated keys are not included in the miss, raw or ready counts.
        log.debug("ensuring result: miss {}, raw {}, ready {}. (terminated {})", missingN.get(), rawN.get(), preprocessedN.get(), terminated.get());
    }

    // public interface, synchronized - no parallel loading allowed
    public synchronized void ensureDistancesLoaded(@Nonnull Set<QuantizedCoordinates> keys, BooleanSupplier terminateCondition, Consumer<ResourceLoadingData> callback) throws RuntimeException {
        ConcurrentLinkedQueue<Future<Boolean>> loadQueue = new ConcurrentLinkedQueue<>();
        AtomicLong completed = new AtomicLong(0);
        AtomicLong terminated = new AtomicLong(0);
        AtomicLong missingN = new AtomicLong(0);
        AtomicLong existingN = new AtomicLong(0);
        for (var key : keys) {
            loadQueue.add(executor.submit(() -> {
                // early signal break if needed
                if (terminateCondition != null && terminateCondition.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    completed.incrementAndGet();
                    terminated.incrementAndGet();
                    return true;
                }
                // A hot-cache hit skips the repository state query and counts as existing.
                if (distancesHotCache.getIfPresent(key) == null) {
                    RouteRepository.RouteDistanceState routeDistanceState = routeRepository.getRouteDistanceState(key);
                    switch (routeDistanceState) {
                        case MISSING -> { // 3. if not exists - load and save
                            // 4) download it
                            Distance distance = downloadDistanceOrGetVectorized(key);
                            // 5) save to the repository
                            routeRepository.saveDistance(key, distance);
                            // 6) save to the hot cache
                            distancesHotCache.put(key, distance);
                            missingN.incrementAndGet();
                        }
                        // Existing repository distances are not copied into the hot cache here;
                        // getDistance does that on its first read of the key.
                        case EXISTS -> { // 4. if exists do nothing
                            existingN.incrementAndGet();
                        }
                    }
                }
                else {
                    existingN.incrementAndGet();
                }
                completed.incrementAndGet();
                return true;
            }));
        }
        long lastLog = System.currentTimeMillis();
        while (!loadQueue.isEmpty()) {
            var future = loadQueue.poll();
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("Error on distance ensuring, interrupting whole queue");
                loadQueue.forEach(f -> f.cancel(true));
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            // Same two-second throttle as in route ensuring, with the same result that short runs
            // never report.
            if ((now - lastLog) >= 2000) {
                log.debug("\tdistances ensuring progress: {}/{}", completed.get(), keys.size());
                callback.accept(new ResourceLoadingData((int) completed.get(), keys.size()));

                lastLog = now;
            }
        }
        log.debug("ensuring result: miss {}, ready {}. (terminated {})", missingN.get(), existingN.get(), terminated.get());
    }

    @Nonnull
    public List<Route> getRoutes(@Nonnull Set<QuantizedCoordinates> keys, @Nonnull BoundingBox boundingBox, int zoom) {
        // Zoom picks one stored simplification level, and the repository is asked only for routes
        // of the given keys inside the bounding box at that level.
        RouteSimplificationUtils.SimplificationLevel simplificationLevel = RouteSimplificationUtils.getSimplificationLevelForZoom(zoom);
        return routeRepository.getRoutesFromDBSpatial(keys, simplificationLevel, boundingBox);
    }

    /**
     * Empties the hot cache before the repository, so no cached distance outlives the stored data.
     */
    public void clear() {
        distancesHotCache.invalidateAll();
        routeRepository.clear();
    }

    @Nonnull
    private Distance downloadDistanceOrGetVectorized(QuantizedCoordinates key) throws Exception {
        // The client call sits outside the try, so its exceptions reach the caller; only a null
        // response, an empty paths list or a failing path read falls back.
        AlxRoutesResponse distanceResponse = alxRoutesClient.getDistance(key.latFrom(), key.lonFrom(), key.latTo(), key.lonTo());
        try {
            AlxRoutesPath path = distanceResponse.getPaths().getFirst();
            double distance = path.getDistance();
            return Distance.createReal(distance);
        } catch (Exception ignored) {}
        // The fallback is the DistanceUtils straight-line distance, marked through createVector
        // rather than createReal.
        double vectorDistance = DistanceUtils.distance(key.latFrom(), key.lonFrom(), key.latTo(), key.lonTo());
        return Distance.createVector(vectorDistance);
    }

    @Nonnull
    private Route downloadRouteOrGetStraight(QuantizedCoordinates key) throws Exception {
        AlxRoutesResponse routesResponse = alxRoutesClient.getRoute(key.latFrom(), key.lonFrom(), key.latTo(), key.lonTo());
        try {
            AlxRoutesPath path = routesResponse.getPaths().getFirst();
            double distance = path.getDistance();
            // Decoding also receives the endpoints; any exception while reading the path or
            // decoding falls back to the straight route below.
            float[] cords = RouteTransferUtils.encodedPolylineToArrayCoords(path.getEncodedCoordinates(), key.latFrom(), key.lonFrom(), key.latTo(), key.lonTo());
            return new Route(Distance.createReal(distance), cords);
        } catch (Exception ignored) {}
        double vectorDistance = DistanceUtils.distance(key.latFrom(), key.lonFrom(), key.latTo(), key.lonTo());
        // The straight route is just the two endpoints as flat lon, lat pairs, four floats in all.
        float[] cords = new float[]{key.lonFrom(), key.latFrom(), key.lonTo(), key.latTo()};
        return new Route(Distance.createVector(vectorDistance), cords);
    }
}
