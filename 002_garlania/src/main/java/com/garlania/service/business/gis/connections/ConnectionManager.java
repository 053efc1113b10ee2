/*
 * Builds the connection list for a MapContext in two asynchronous warming stages, first
 * connections and then routes, and caches each finished stage. getConnections returns null while a
 * stage it needs is missing and starts that stage on a four-thread pool. Each stage's cache keeps
 * up to five contexts for four hours. At most one live task per context per stage is tracked in
 * concurrent maps. A finished task publishes a paths event for the scenario. invalidate and
 * invalidateScenario flag running tasks as terminated, so their results are dropped, and they
 * clear the caches. Progress is reported to MapStatusManager by scenario, or by result when the
 * context has an rcId.
 */
package com.garlania.service.business.gis.connections;

import com.garlania.service.api.map.MapStatusType;
import com.garlania.service.business.gis.MapContext;
import com.garlania.service.business.gis.RouteManager;
import com.garlania.service.business.gis.connections.generation.result.AConnectionGeneratorResult;
import com.garlania.service.business.gis.connections.generation.scenario.AConnectionGeneratorScenario;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.map.MapDataProvider;
import com.garlania.service.business.map.MapStatus;
import com.garlania.service.business.map.MapStatusManager;
import com.garlania.service.business.notification.MapPathsRequestEventPublisher;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConnectionManager {
    /**
     * Caps each cache separately. Once a cache holds five contexts, Caffeine evicts entries, so
     * the connections for a context can vanish while its routes entry remains, or the reverse.
     */
    public static final int MAX_BUILT_PIPELINES_COUNT = 5;

    private final RouteManager routeManager;
    private final MapDataProvider mapDataProvider;
    private final MapStatusManager mapStatusManager;
    private final MapPathsRequestEventPublisher mapPathsRequestEventPublisher;

    /**
     * Completed stages only. RoutesWarming carries no data; its presence only records that
     * ensureRoutesLoaded finished for that context.
     */
    private final Cache<MapContext, ConnectionsWarming> connectionsWarmingCache;
    private final Cache<MapContext, RoutesWarming> routesWarmingCache;
    /**
     * In-flight tasks. Each task removes its own entry in its finally block.
     */
    private final Map<MapContext, WarmingTask<ConnectionsWarming>> activeConnectionsWarming;
    private final Map<MapContext, WarmingTask<RoutesWarming>> activeRoutesWarming;

    private final ExecutorService executor;

    public ConnectionManager(RouteManager routeManager,
                             MapDataProvider mapDataProvider,
                             MapStatusManager mapStatusManager,
                             MapPathsRequestEventPublisher mapPathsRequestEventPublisher) {
        this.routeManager = routeManager;
        this.mapDataProvider = mapDataProvider;
        this.mapStatusManager = mapStatusManager;
        this.mapPathsRequestEventPublisher = mapPathsRequestEventPublisher;

        this.connectionsWarmingCache = Caffeine.newBuilder()
                .expireAfterWrite(4, TimeUnit.HOURS)
                .maximumSize(MAX_BUILT_PIPELINES_COUNT)
                .build();
        this.routesWarmingCache = Caffeine.newBuilder()
                .expireAfterWrite(4, TimeUnit.HOURS)
                .maximumSize(MAX_BUILT_PIPELINES_COUNT)
                .build();
        // Both stages share these four threads, so further builds wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(4);
        this.activeConnectionsWarming = new ConcurrentHashMap<>();
        this.activeRoutesWarming = new ConcurrentHashMap<>();
    }

    private record ConnectionsWarming(List<Connection> connections) {}

    private record RoutesWarming() {}

    /**
     * terminated is volatile because invalidate sets it on a caller thread while the worker thread
     * polls it through a BooleanSupplier.
     */
    private static class WarmingTask<T> {
        private CompletableFuture<T> future;
        private volatile boolean terminated;
    }

    @Nullable
    public List<Connection> getConnections(MapContext mapContext, boolean straight, String requestedUsername) {
        // two warming steps: 1. connections; 2. routes (only needed for non-straight display)
        ConnectionsWarming connectionsWarming = connectionsWarmingCache.getIfPresent(mapContext);
        // The first request only starts the build and gets null; the caller must ask again,
        // typically after the paths event is published.
        if (connectionsWarming == null) {
            warmupConnections(mapContext, requestedUsername);
            return null;
        }
        // Straight display needs only the connections. The status is set to EMPTY, the value each
        // successful build also ends with.
        if (straight) {
            var emptyMapStatus = MapStatus.builder()
                    .status(MapStatusType.EMPTY)
                    .build();
            setMapStatus(mapContext, emptyMapStatus, requestedUsername);
            return connectionsWarming.connections;
        }

        // Both caches must hold the context. If routes were evicted while connections remain, only
        // routes are rebuilt.
        RoutesWarming routesWarming = routesWarmingCache.getIfPresent(mapContext);
        if (routesWarming == null) {
            warmupRoutes(mapContext, requestedUsername);
            return null;
        }

        var emptyMapStatus = MapStatus.builder()
                .status(MapStatusType.EMPTY)
                .build();
        setMapStatus(mapContext, emptyMapStatus, requestedUsername);
        return connectionsWarming.connections;
    }

    /**
     * The username of the request that creates the task is the one used for all of its status
     * updates; later callers that reuse the task do not change it.
     */
    private void warmupConnections(MapContext mapContext, String requestedUsername) {
        // compute keeps at most one live warming task per context. Concurrent callers reuse it
        // instead of starting a second build; a task flagged by invalidate is replaced.
        activeConnectionsWarming.compute(
                mapContext,
                (key, existing) -> {
                    if (existing != null && !existing.terminated) {
                        return existing;
                    }
                    WarmingTask<ConnectionsWarming> task = new WarmingTask<>();
                    task.future =
                            CompletableFuture.supplyAsync(
                                    () -> {
                                        try {
                                            // The supplier lets the long-running build poll for
                                            // invalidation.
                                            List<Connection> builtConnections = buildConnections(key, () -> task.terminated, requestedUsername);
                                            ConnectionsWarming doneWarming = new ConnectionsWarming(builtConnections);
                                            // If the context was invalidated during the build, the
                                            // result is discarded rather than cached, and no event
                                            // is published.
                                            if (task.terminated) {
                                                return null;
                                            }

                                            connectionsWarmingCache.put(key, doneWarming);
                                            return doneWarming;
                                        } catch (RuntimeException e) {
                                            // A failed build ends the processing status and
                                            // announces no paths, so clients do not rebuild it.
                                            log.error("Building connections failed", e);
                                            // Marking the task terminated also suppresses the
                                            // paths event in the finally block below.
                                            task.terminated = true;
                                            setMapStatus(key, MapStatus.builder().status(MapStatusType.EMPTY).build(), requestedUsername);
                                            throw e;
                                        } finally {
                                            // The two-argument remove only deletes the entry if it
                                            // still maps to this task, so a replacement task
                                            // created after invalidation stays registered.
                                            activeConnectionsWarming.remove(key, task);
                                            if (!task.terminated) {
                                                mapPathsRequestEventPublisher.publishEvent(key.getScenarioId());
                                            }
                                        }
                                    },
                                    executor);
                    return task;
                });
    }

    /**
     * Mirrors warmupConnections: the same single-task-per-context rule, the same terminated checks
     * and the same finally handling, applied to the route stage.
     */
    private void warmupRoutes(MapContext mapContext, String requestedUsername) {
        activeRoutesWarming.compute(
                mapContext,
                (key, existing) -> {
                    if (existing != null && !existing.terminated) {
                        return existing;
                    }
                    WarmingTask<RoutesWarming> task = new WarmingTask<>();
                    task.future =
                            CompletableFuture.supplyAsync(
                                    () -> {
                                        try {
                                            ConnectionsWarming previousDoneWarming = connectionsWarmingCache.getIfPresent(key);
                                            // This early return leaves terminated false, so the
                                            // finally block still publishes the event even though
                                            // no routes were cached. The next non-straight request
                                            // then takes the connections path again.
                                            if (previousDoneWarming == null) { //it may have been evicted from the cache or never built
                                                return null;
                                            }
                                            // buildRoutes sets the EMPTY status itself when route
                                            // loading returns.
                                            buildRoutes(key, previousDoneWarming.connections, () -> task.terminated, requestedUsername);
                                            RoutesWarming doneWarming = new RoutesWarming();
                                            if (task.terminated) {
                                                return null;
                                            }

                                            routesWarmingCache.put(key, doneWarming);
                                            return doneWarming;
                                        } catch (RuntimeException e) {
                                            log.error("Building routes failed", e);
                                            task.terminated = true;
                                            setMapStatus(key, MapStatus.builder().status(MapStatusType.EMPTY).build(), requestedUsername);
                                            throw e;
                                        } finally {
                                            activeRoutesWarming.remove(key, task);
                                            if (!task.terminated) {
                                                mapPathsRequestEventPublisher.publishEvent(key.getScenarioId());
                                            }
                                        }
                                    },
                                    executor);
                    return task;
                });
    }

    /**
     * A context without an rcId is built from its scenario, with distances preloaded first. A
     * context with an rcId is built from a result, and no distance preload is done.
     */
    private List<Connection> buildConnections(MapContext mapContext, BooleanSupplier terminateCondition, String requestedUsername) {
        if (mapContext.getRcId() == null) {
            mapStatusManager.setMapStatusForScenario(
                    MapStatus.builder().status(MapStatusType.PROCESSING_CONNECTIONS).build(),
                    mapContext.getScenarioId(), requestedUsername, true);

            AConnectionGeneratorScenario generator = mapDataProvider.getConnectionGenerator(mapContext.getScenarioId());
            // Flattens the origin-to-destinations map into unique coordinate pairs. Example: {A:
            // [B, C], D: [B]} gives three pairs: A-B, A-C and D-B.
            Set<QuantizedCoordinates> distances = generator.requestDistanceMap().entrySet().stream()
                    .flatMap(entry -> entry.getValue().stream()
                            .map(destination -> new QuantizedCoordinates(entry.getKey().getLongitude(), entry.getKey().getLatitude(), destination.getLongitude(), destination.getLatitude())))
                    .collect(Collectors.toSet());
            log.debug("Ensuring [{}] distances for scenario has been started", distances.size());
            // Each progress callback reports its current and total counts as a DOWNLOAD_DISTANCES
            // status for the scenario.
            routeManager.ensureDistancesLoaded(
                    distances,
                    terminateCondition,
                    callbackData -> mapStatusManager.setMapStatusForScenario(
                            MapStatus.builder()
                                    .status(MapStatusType.DOWNLOAD_DISTANCES)
                                    .current(callbackData.current())
                                    .total(callbackData.total())
                                    .build(),
                            mapContext.getScenarioId(), requestedUsername, true));

            log.debug("Constructing scenario connections");
            // The second argument is a callback the generator may invoke; it sets the status back
            // to PROCESSING_CONNECTIONS.
            return generator.getConnections(
                    terminateCondition,
                    () -> mapStatusManager.setMapStatusForScenario(
                            MapStatus.builder().status(MapStatusType.PROCESSING_CONNECTIONS).build(),
                            mapContext.getScenarioId(), requestedUsername, true));
        } else {
            // A missing result index defaults to 0.
            AConnectionGeneratorResult generator = mapDataProvider.getConnectionGenerator(
                    mapContext.getRcId(),
                    mapContext.getResultIndex() == null ? 0 : mapContext.getResultIndex(),
                    mapContext.getMapMode());

            log.debug("Constructing result connections");
            return generator.getConnections(
                    terminateCondition,
                    () -> mapStatusManager.setMapStatusForResult(
                            MapStatus.builder().status(MapStatusType.PROCESSING_CONNECTIONS).build(),
                            mapContext.getRcId(), requestedUsername, true));
        }
    }

    private void buildRoutes(MapContext mapContext, List<Connection> connections, BooleanSupplier terminateCondition, String requestedUsername) {
        // The HashSet collapses connections that share the same endpoints into one route request,
        // and straight connections add none.
        HashSet<QuantizedCoordinates> uniqueRoutes = new HashSet<>();
        for (var connection : connections) {
            if (connection.isStraight()) {
                continue;
            }
            uniqueRoutes.add(
                    new QuantizedCoordinates(
                            connection.getFromLocation().getLongitude(),
                            connection.getFromLocation().getLatitude(),
                            connection.getToLocation().getLongitude(),
                            connection.getToLocation().getLatitude()));
        }
        log.debug("Ensuring [{}] routes for scenario has been started", uniqueRoutes.size());
        // Each progress callback reports its current and total counts as a DOWNLOAD_ROUTES status,
        // sent to the scenario or the result as chosen in setMapStatus.
        routeManager.ensureRoutesLoaded(uniqueRoutes,
                true,
                terminateCondition,
                callbackData -> {
                    MapStatus downloadRoutesStatus = MapStatus.builder()
                            .status(MapStatusType.DOWNLOAD_ROUTES)
                            .current(callbackData.current())
                            .total(callbackData.total())
                            .build();
                    setMapStatus(mapContext, downloadRoutesStatus, requestedUsername);
                });

        MapStatus emptyMapStatus = MapStatus.builder().status(MapStatusType.EMPTY).build();
        setMapStatus(mapContext, emptyMapStatus, requestedUsername);
    }

    /**
     * Chooses the status target the same way buildConnections chooses its generator: by scenario
     * when rcId is null, by result otherwise.
     */
    private void setMapStatus(MapContext mapContext, MapStatus mapStatus, String requestedUsername) {
        if (mapContext.getRcId() == null) {
            mapStatusManager.setMapStatusForScenario(mapStatus, mapContext.getScenarioId(), requestedUsername, true);
        } else {
            mapStatusManager.setMapStatusForResult(
                    mapStatus,
                    mapContext.getRcId(), requestedUsername, true);
        }
    }

    /**
     * Running tasks are flagged first so they drop their results and publish no event. Clearing
     * both caches then makes the next getConnections call rebuild from scratch.
     */
    public void invalidate() {
        activeConnectionsWarming.values().forEach(task -> task.terminated = true);
        activeRoutesWarming.values().forEach(task -> task.terminated = true);
        connectionsWarmingCache.invalidateAll();
        routesWarmingCache.invalidateAll();
    }

    /**
     * Same as invalidate, but limited to contexts of one scenario. removeIf on the asMap key view
     * deletes the matching cache entries.
     */
    public void invalidateScenario(long scenarioId) {
        activeConnectionsWarming.forEach((key, task) -> {
            if (key.getScenarioId() == scenarioId) {
                task.terminated = true;
            }
        });
        activeRoutesWarming.forEach((key, task) -> {
            if (key.getScenarioId() == scenarioId) {
                task.terminated = true;
            }
        });
        connectionsWarmingCache.asMap().keySet().removeIf(key -> key.getScenarioId() == scenarioId);
        routesWarmingCache.asMap().keySet().removeIf(key -> key.getScenarioId() == scenarioId);
    }
}
