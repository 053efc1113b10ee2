/*
 * Looks up coordinates for a location by sending its non-blank address fields as one text query to
 * ALXGeoSearchClient. The reply becomes a GisPoint, or null when the client returns no reply.
 */
package com.garlania.service.business.gis.geo_search;

import com.garlania.data.basic.location.Location;
import com.garlania.service.business.gis.search.GisPoint;
import com.garlania.service.business.restclients.openstreetmap.ALXGeoSearchClient;
import com.garlania.service.business.restclients.openstreetmap.model.ALXGeoSearchResponse;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ALXLocationProvider {
    private final ALXGeoSearchClient ALXGeoSearchClient;

    public ALXLocationProvider(final ALXGeoSearchClient ALXGeoSearchClient) {
        this.ALXGeoSearchClient = ALXGeoSearchClient;
    }

    /**
     * Get location coordinates by searching by its fields.
     *
     * @param location Location.
     *
     * @return null if location coordinates could not be found.
     */
    @Nullable
    public GisPoint getLocationCoordinates(Location location) {
        // This description only feeds the debug log; the query itself is built in
        // searchLocationsGeoPointInWeb.
        String locationInfo = String.format("Location(zip: %s, country: %s, city: %s, region: %s, address: %s)",
                location.getCode(), location.getCountry(), location.getCityName(), location.getRegion(), location.getAddress()
        );
        GisPoint result = searchLocationsGeoPointInWeb(location);
        log.debug("autofill {} from openstreetmap api: {}", locationInfo, result);
        return result;
    }

    private GisPoint searchLocationsGeoPointInWeb(final Location location) {
        // Fields go from broadest to most specific, with the code last, and blank or null ones are
        // dropped. Example: country DE, city Berlin and all other fields blank give the query "DE,
        // Berlin".
        String query = Stream.of(location.getCountry(), location.getRegion(), location.getCityName(), location.getAddress(), location.getCode())
                .filter(StringUtils::isNoneBlank)
                .collect(Collectors.joining(", "));
        ALXGeoSearchResponse response = ALXGeoSearchClient.findBy(query);
        return wrap(response);
    }

    private GisPoint wrap(final ALXGeoSearchResponse response) {
        // Latitude and longitude arrive as strings and are parsed with Double.parseDouble.
        return response == null ? null : GisPoint.of(Double.parseDouble(response.getLatitude()), Double.parseDouble(response.getLongitude()));
    }
}
