/*
 * Stores and reads routes keyed by a quantized from/to coordinate pair, using native SQL over
 * three tables: a gis_route row holding the distance and an optional geometry, simplified
 * geometries per level, and chunk bounding boxes per route. A distance-only row can be written
 * first; saveRoute later fills in its geometry, but only while that geometry is still null.
 * Preprocessings attach to the row's route_id, so saveRouteGeometryPreprocessings needs the
 * gis_route row to exist already. The two state methods report how far a key has progressed, and
 * getRoutesFromDBSpatial returns simplified geometries for keys whose chunk boxes intersect a
 * viewport.
 */
package com.garlania.service.business.gis;

import com.garlania.service.business.gis.RouteSimplificationUtils.SimplificationLevel;
import com.garlania.service.business.gis.primitives.BoundingBox;
import com.garlania.service.business.gis.primitives.Distance;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.gis.primitives.Route;
import com.garlania.service.business.gis.primitives.RouteChunk;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@NoArgsConstructor
public class RouteRepository {
    /**
     * Injected by the persistence container; every method runs native queries through it inside
     * its own transaction boundary.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Geometry is stored as null here, and a conflict does nothing, so a later distance never
     * overwrites an existing row, whether or not that row has a geometry.
     */
    private static final String UPSERT_GIS_ROUTE_BY_DISTANCE_SQL = """
            insert into gis_route (
                from_cords,
                to_cords,
                distance,
                distance_type,
                geometry
            )
            values (?, ?, ?, ?, null)
            on conflict (from_cords, to_cords)
                do nothing
        """;

    /**
     * On conflict, the update runs only while the stored geometry is null, and it also replaces
     * the distance and its type with the route's values. A row that already has a geometry is left
     * untouched.
     */
    private static final String UPSERT_GIS_ROUTE_BY_GEOMETRY_SQL = """
            insert into gis_route (
                  from_cords,
                  to_cords,
                  distance,
                  distance_type,
                  geometry
              )
            values (?, ?, ?, ?, ?)
            on conflict (from_cords, to_cords)
                do update set
                    distance = excluded.distance,
                    distance_type = excluded.distance_type,
                    geometry = excluded.geometry
                where gis_route.geometry is null
        """;

    /**
     * unnest zips the two arrays into rows by position, so element i of the levels array pairs
     * with element i of the geometries array. Levels that already exist for the route are kept.
     */
    private static final String UPSERT_GIS_ROUTE_SIMPLIFICATIONS_SQL = """
            insert into gis_route_simplification (
                route_id,
                simplification_level,
                geometry
            )
            select
                ?,
                t.simplification_level,
                t.geometry
            from unnest(
                ?::smallint[],
                ?::bytea[]
            ) as t(simplification_level, geometry)
            on conflict (route_id, simplification_level)
                do nothing
        """;

    /**
     * The same positional zip as the simplification insert, over five parallel arrays. Chunk ids
     * that already exist for a route are kept.
     */
    private static final String UPSERT_GIS_ROUTE_CHUNKS_SQL = """
            insert into gis_route_chunk (
                route_id,
                chunk_id,
                min_lon,
                min_lat,
                max_lon,
                max_lat
            )
            select
                ?,
                t.chunk_id,
                t.min_lon,
                t.min_lat,
                t.max_lon,
                t.max_lat
            from unnest(
                ?::bigint[],
                ?::double precision[],
                ?::double precision[],
                ?::double precision[],
                ?::double precision[]
            ) as t(chunk_id, min_lon, min_lat, max_lon, max_lat)
            on conflict (route_id, chunk_id)
                do nothing
        """;

    private static final String SELECT_GIS_ROUTE_DISTANCE_SQL = """
            select
                distance,
                distance_type
            from gis_route
            where from_cords = ? and to_cords = ?
        """;

    private static final String SELECT_GIS_ROUTE_SQL = """
             select
                distance,
                distance_type,
                geometry
            from gis_route
            where from_cords = ? and to_cords = ?
        """;

    /**
     * has_simplifications is true if at least one simplification row exists for the route. It does
     * not check that every level is present.
     */
    private static final String SELECT_GIS_ROUTE_GEOMETRY_STATE_SQL = """
            select
                geometry is not null as has_geometry,
                exists (
                    select 1
                    from gis_route_simplification s
                    where s.route_id = r.route_id
                ) as has_simplifications
            from gis_route r
            where from_cords = ? and to_cords = ?
        """;

    /**
     * Only whether a row exists matters; distance-only rows and rows with geometry both match.
     */
    private static final String SELECT_GIS_ROUTE_DISTANCE_STATE_SQL = """
            select 1
            from gis_route
            where from_cords = ? and to_cords = ?
        """;

    /**
     * In PostgreSQL, cascade also truncates any table with a foreign key to gis_route, and restart
     * identity resets the route_id sequence.
     */
    public static final String CLEAR_ALL_SQL = """
            truncate gis_route restart identity cascade
        """;

    /**
     * The distance type is stored as its enum ordinal, and Distance.create reads it back by the
     * same number. Reordering that enum therefore changes the meaning of rows already stored.
     */
    @Transactional
    public void saveDistance(@Nonnull QuantizedCoordinates key, @Nonnull Distance distance) {
        this.entityManager.createNativeQuery(UPSERT_GIS_ROUTE_BY_DISTANCE_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo())
                .setParameter(3, distance.getDistance())
                .setParameter(4, distance.getType().ordinal())
                .executeUpdate();
    }

    /**
     * Coordinates are encoded with RouteTransferUtils.arrayCordsToWKB, and the type is stored as
     * an ordinal, as in saveDistance.
     */
    @Transactional
    public void saveRoute(@Nonnull QuantizedCoordinates key, @Nonnull Route route) {
        this.entityManager.createNativeQuery(UPSERT_GIS_ROUTE_BY_GEOMETRY_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo())
                .setParameter(3, route.getDistance().getDistance())
                .setParameter(4, route.getDistance().getType().ordinal())
                .setParameter(5, RouteTransferUtils.arrayCordsToWKB(route.getCoordinates()))
                .executeUpdate();
    }

    /**
     * Returns null when no row exists for the key. Reading through Number accepts whichever
     * numeric Java type the driver maps the columns to.
     */
    @Nullable
    @Transactional(readOnly = true)
    public Distance getDistance(@Nonnull QuantizedCoordinates key) {
        Query query = this.entityManager.createNativeQuery(SELECT_GIS_ROUTE_DISTANCE_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo());
        @SuppressWarnings("unchecked")
        List<Object> result = query.getResultList();
        if (result.isEmpty()) {
            return null;
        }
        Object[] row = (Object[]) result.getFirst();
        double distance = ((Number) row[0]).doubleValue();
        int distance_type = ((Number) row[1]).intValue();
        return Distance.create(distance, distance_type);
    }

    /**
     * Returns null both for a missing row and for a distance-only row. Callers that need to tell
     * these apart use getRouteGeometryState.
     */
    @Nullable
    @Transactional(readOnly = true)
    public Route getRoute(@Nonnull QuantizedCoordinates key) {
        Query query = this.entityManager.createNativeQuery(SELECT_GIS_ROUTE_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo());
        @SuppressWarnings("unchecked")
        List<Object> result = query.getResultList();
        if (result.isEmpty()) {
            return null;
        }
        Object[] row = (Object[]) result.getFirst();
        double distance = (double) row[0];
        int distance_type = (int) row[1];
        byte[] cordsWKB = (byte[]) row[2];
        // A row written by saveDistance has no geometry, so it is reported as having no route.
        if (cordsWKB == null) {
            return null;
        }

        return new Route(Distance.create(distance, distance_type), RouteTransferUtils.WKBToArrayCords(cordsWKB));
    }

    /**
     * The two flags come from a single query, so both describe the same row. A missing row maps
     * straight to MISSING.
     */
    @Nonnull
    @Transactional(readOnly = true)
    public RouteGeometryState getRouteGeometryState(@Nonnull QuantizedCoordinates key) {
        Query query = this.entityManager.createNativeQuery(SELECT_GIS_ROUTE_GEOMETRY_STATE_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo());
        @SuppressWarnings("unchecked")
        List<Object[]> result = query.getResultList();
        if (result.isEmpty()) {
            return RouteGeometryState.MISSING;
        }
        Object[] row = result.getFirst();
        boolean geometryExists = (boolean) row[0];
        boolean geometryPreprocessed = (boolean) row[1];
        return RouteGeometryState.of(geometryExists, geometryPreprocessed);
    }

    @Nonnull
    @Transactional(readOnly = true)
    public RouteDistanceState getRouteDistanceState(@Nonnull QuantizedCoordinates key) {
        Query query = this.entityManager.createNativeQuery(SELECT_GIS_ROUTE_DISTANCE_STATE_SQL)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo());
        @SuppressWarnings("unchecked")
        List<Object> result = query.getResultList();
        return RouteDistanceState.of(!result.isEmpty());
    }

    /**
     * Writes the output of RouteSimplificationUtils.simplify and chunk for one stored route. Both
     * inserts run in the same transaction as the route_id lookup.
     */
    @Transactional
    public void saveRouteGeometryPreprocessings(@Nonnull QuantizedCoordinates key,
            @Nonnull Map<SimplificationLevel, Route> simplificationMap,
            @Nonnull List<RouteChunk> chunkList) {
        // JPA getSingleResult throws when no row matches, so saveDistance or saveRoute must have
        // stored the key first.
        Long routeId = ((Number) this.entityManager.createNativeQuery("""
                    select route_id
                    from gis_route
                    where from_cords = ? and to_cords = ?
                """)
                .setParameter(1, key.getFrom())
                .setParameter(2, key.getTo())
                .getSingleResult()).longValue();

        // Levels are stored as SimplificationLevel ordinals, and getRoutesFromDBSpatial filters by
        // the same ordinal, so reordering that enum shifts stored levels. The map's iteration
        // order decides array order, and both arrays are filled at the same index.
        short[] simplificationLevels = new short[simplificationMap.size()];
        byte[][] simplificationGeometries = new byte[simplificationLevels.length][];
        int index = 0;
        for (Map.Entry<SimplificationLevel, Route> entry : simplificationMap.entrySet()) {
            simplificationLevels[index] = (short) entry.getKey().ordinal();
            simplificationGeometries[index] = RouteTransferUtils.arrayCordsToWKB(entry.getValue().getCoordinates());
            index++;
        }

        this.entityManager.createNativeQuery(UPSERT_GIS_ROUTE_SIMPLIFICATIONS_SQL)
                .setParameter(1, routeId)
                .setParameter(2, simplificationLevels)
                .setParameter(3, simplificationGeometries)
                .executeUpdate();

        long[] chunkIds = new long[chunkList.size()];
        double[] minLons = new double[chunkList.size()];
        double[] minLats = new double[chunkList.size()];
        double[] maxLons = new double[chunkList.size()];
        double[] maxLats = new double[chunkList.size()];
        for (int i = 0; i < chunkList.size(); i++) {
            RouteChunk chunk = chunkList.get(i);
            // Chunk ids are list positions, 0 to n-1. Re-saving a route with a different chunk
            // list keeps the old boxes under those ids because the insert does nothing on
            // conflict.
            chunkIds[i] = i;
            minLons[i] = chunk.getMinLon();
            minLats[i] = chunk.getMinLat();
            maxLons[i] = chunk.getMaxLon();
            maxLats[i] = chunk.getMaxLat();
        }

        this.entityManager.createNativeQuery(UPSERT_GIS_ROUTE_CHUNKS_SQL)
                .setParameter(1, routeId)
                .setParameter(2, chunkIds)
                .setParameter(3, minLons)
                .setParameter(4, minLats)
                .setParameter(5, maxLons)
                .setParameter(6, maxLats)
                .executeUpdate();
    }

    /**
     * A route is returned once if any of its chunks overlaps the box. Keys with no gis_route row,
     * or with no simplification at the requested level, are dropped. Rows come back in no defined
     * order, and each Route has a null distance.
     */
    @Nonnull
    @Transactional(readOnly = true)
    public List<Route> getRoutesFromDBSpatial(@Nonnull Set<QuantizedCoordinates> keys,
            @Nonnull SimplificationLevel simplificationLevel,
            @Nonnull BoundingBox boundingBox) {
        // Short-circuits with an empty list, so empty arrays are never bound.
        if (keys.isEmpty()) {
            return List.of();
        }

        // The two arrays are filled at the same index for each key, so the pairs stay intact
        // whatever order the set iterates in.
        long[] fromArray = new long[keys.size()];
        long[] toArray = new long[keys.size()];
        int i = 0;
        for (QuantizedCoordinates key : keys) {
            fromArray[i] = key.getFrom();
            toArray[i] = key.getTo();
            i++;
        }

        final String sql = """
                with keys as (
                select *
                from unnest(
                    cast(? AS bigint[]),
                    cast(? AS bigint[])
                ) as k(from_cords, to_cords)
            ),
            route_ids as (
                select r.route_id
                from gis_route r
                join keys k
                    on r.from_cords = k.from_cords and r.to_cords = k.to_cords
            ),
            filtered_routes as (
                select distinct c.route_id
                from gis_route_chunk c
                join route_ids r
                    on r.route_id = c.route_id
                where c.min_lon <= ? and c.max_lon >= ? and c.min_lat <= ? and c.max_lat >= ?
            )
            select s.geometry
            from gis_route_simplification s
            join filtered_routes f
                on f.route_id = s.route_id
            where s.simplification_level = ?
            """;

        // Binding order follows the placeholders: east, west, north, south. Overlap needs min_lon
        // <= east, max_lon >= west, min_lat <= north and max_lat >= south. For example, a chunk
        // spanning lon 10.5 to 12 overlaps a box from west 10 to east 11, because 10.5 <= 11 and
        // 12 >= 10.
        Query query = this.entityManager.createNativeQuery(sql)
                .setParameter(1, fromArray)
                .setParameter(2, toArray)
                .setParameter(3, boundingBox.getEast())
                .setParameter(4, boundingBox.getWest())
                .setParameter(5, boundingBox.getNorth())
                .setParameter(6, boundingBox.getSouth())
                .setParameter(7, simplificationLevel.ordinal());

        @SuppressWarnings("unchecked")
        List<Object> rows = query.getResultList();
        List<Route> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // The query selects only the geometry column, so each row is the raw byte array.
            result.add(new Route(null, RouteTransferUtils.WKBToArrayCords((byte[]) row)));
        }
        return result;
    }

    @Transactional
    public void clear() {
        this.entityManager.createNativeQuery(CLEAR_ALL_SQL)
                .executeUpdate();
    }

    /**
     * Mirrors the two flags of the geometry-state query. Simplifications without a geometry still
     * count as MISSING.
     */
    public enum RouteGeometryState {
        MISSING,
        RAW_GEOMETRY,
        PREPROCESSED_GEOMETRY;

        public static RouteGeometryState of(boolean geometryExists, boolean geometryPreprocessed) {
            if (geometryExists && geometryPreprocessed) {
                return PREPROCESSED_GEOMETRY;
            } else if (geometryExists) {
                return RAW_GEOMETRY;
            } else {
                return MISSING;
            }
        }
    }

    /**
     * EXISTS means that some gis_route row exists for the key, with or without geometry.
     */
    public enum RouteDistanceState {
        MISSING,
        EXISTS;

        public static RouteDistanceState of(boolean exists) {
            return exists ? EXISTS : MISSING;
        }
    }

}
