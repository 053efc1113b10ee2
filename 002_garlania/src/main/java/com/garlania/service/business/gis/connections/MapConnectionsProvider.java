/*
 * Builds the coordinate arrays the map draws for a user's connections. getConnections fetches
 * connections from ConnectionManager and keeps those that pass the filter and have both locations.
 * It sorts their quantized endpoint pairs into straight and routed sets. RouteManager resolves the
 * routed pairs within the viewport box and zoom, and straight pairs become four-float segments.
 * The map-status methods only delegate to MapStatusManager.
 */
package com.garlania.service.business.gis.connections;

import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.business.gis.MapContext;
import com.garlania.service.business.gis.RouteManager;
import com.garlania.service.business.gis.primitives.BoundingBox;
import com.garlania.service.business.gis.primitives.QuantizedCoordinates;
import com.garlania.service.business.gis.primitives.Route;
import com.garlania.service.business.map.MapStatus;
import com.garlania.service.business.map.MapStatusManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class MapConnectionsProvider {

  private final RouteManager routeManager;
  private final ConnectionManager connectionManager;
  private final MapStatusManager mapStatusManager;

  @NotNull
  public List<float[]> getConnections(
      MapContext mapContext,
      boolean straight,
      int zoom,
      ApiFilterRequest filterRequest,
      String requestedUsername,
      double northWestLat,
      double northWestLng,
      double southEastLat,
      double southEastLng) {

    List<Connection> businessConnections =
        connectionManager.getConnections(mapContext, straight, requestedUsername);

    if (businessConnections == null) {
      return List.of();
    }

    // Hash sets collapse connections whose quantized endpoints are equal, so each distinct pair is
    // drawn once, however many products or periods share it.
    HashSet<QuantizedCoordinates> obtainingAdditionallyRouteKeys = new HashSet<>();
    HashSet<QuantizedCoordinates> obtainingStraightRouteKeys = new HashSet<>();

    for (Connection connection : businessConnections) {
      if (!connection.matchesFilterRequest(filterRequest)
          || connection.getFromLocation() == null
          || connection.getToLocation() == null) {
        continue;
      }

      QuantizedCoordinates routeKey =
          new QuantizedCoordinates(
              connection.getFromLocation().getLongitude(),
              connection.getFromLocation().getLatitude(),
              connection.getToLocation().getLongitude(),
              connection.getToLocation().getLatitude());

      // The request-wide straight flag overrides routing for each connection. With straight=true
      // every key goes to the straight set and the routed set stays empty.
      if (straight || connection.isStraight()) {
        obtainingStraightRouteKeys.add(routeKey);
      } else {
        obtainingAdditionallyRouteKeys.add(routeKey);
      }
    }

    ArrayList<float[]> resultConnectionsPoints = new ArrayList<>();

    // Route lookup is skipped for straight requests, so the viewport and zoom only affect routed
    // connections.
    if (!straight) {
      // The arguments are passed as west and east longitude first, then north and south latitude.
      BoundingBox bbox =
          new BoundingBox(northWestLng, southEastLng, northWestLat, southEastLat);

      List<Route> routes =
          routeManager.getRoutes(obtainingAdditionallyRouteKeys, bbox, zoom);

      // Routed polylines come first in the result, followed by straight segments. Order within
      // each group follows the route list and the hash set's iteration order.
      routes.forEach(route -> resultConnectionsPoints.add(route.getCoordinates()));
    }

    // Each straight segment is a four-element array of lonFrom, latFrom, lonTo, latTo. The values
    // come from the quantized key, not the original locations.
    obtainingStraightRouteKeys.forEach(
        key ->
            resultConnectionsPoints.add(
                new float[] {key.lonFrom(), key.latFrom(), key.lonTo(), key.latTo()}));

    return resultConnectionsPoints;
  }

  @NotNull
  public MapStatus getMapStatusFromScenario(long scenarioId, String requestedUsername) {
    return mapStatusManager.getMapStatusFromScenario(scenarioId, requestedUsername);
  }

  @NotNull
  public MapStatus getMapStatusFromResult(long rcId, String requestedUsername) {
    return mapStatusManager.getMapStatusFromResult(rcId, requestedUsername);
  }
}
