/*
 * Fetches the route between two coordinates from a routing service over Retrofit and parses the
 * JSON reply into AlxRoutesResponse with Gson. Both public methods build the same query string,
 * pass it with the injected secret to HashingUtils.encode, and send the result as the only hash
 * parameter through AlxRoutesClientApi. They differ only in whether route points are requested and
 * in which RetrofitRequestCaller overload runs the call.
 */
package com.garlania.service.business.restclients.routes;

import com.garlania.service.business.gis.HashingUtils;
import com.garlania.service.business.restclients.config.RestClient;
import com.garlania.service.business.restclients.routes.model.AlxRoutesResponse;
import com.garlania.service.business.restclients.utils.RetrofitRequestCaller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.annotation.Nonnull;

import java.io.Reader;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ResponseBody;

import org.springframework.beans.factory.annotation.Value;

import retrofit2.Call;

@RestClient
@Slf4j
public class AlxRoutesClient {

    private final AlxRoutesClientApi alxRoutesClientApi;
    private final String                     apiSecret;
    private final Gson                       gson;

    public AlxRoutesClient(AlxRoutesClientApi alxRoutesClientApi, @Value("${clients.alxroutes.secret}") String apiSecret) {
        this.alxRoutesClientApi = alxRoutesClientApi;
        this.apiSecret  = apiSecret;
        this.gson       = new GsonBuilder().create();
    }

    /**
     * Returns the route distance, without route points.
     */
    @Nonnull
    public AlxRoutesResponse getDistance(final double startLat, final double startLon, final double endLat, final double endLon) throws Exception {
        // Passing true puts calc_points=false in the query, so the reply carries distances without
        // point geometry.
        final String                         hash     = getHash(startLat, startLon, endLat, endLon, true);
        final Call<ResponseBody>             call     = alxRoutesClientApi.getRoutes(hash);
        // This overload turns any IOException, including a non-2xx reply, into a RuntimeException,
        // so the null check below only catches a successful reply with no body.
        final ResponseBody                   result   = RetrofitRequestCaller.executeCall(call);
        if (null == result) {
            throw new RuntimeException("Routes client exception");
        }

        try(final Reader reader = result.charStream()) {
            final AlxRoutesResponse response     = gson.fromJson(reader, AlxRoutesResponse.class);
            // Gson returns null for an empty body, so an empty response, whose paths list is null,
            // is returned in its place and callers never receive null.
            return Objects.requireNonNullElse(response, new AlxRoutesResponse());
        }
    }

    /**
     * Returns route
     */
    @Nonnull
    public AlxRoutesResponse getRoute(final double startLat, final double startLon, final double endLat, final double endLon) throws Exception {
        final String                         hash     = getHash(startLat, startLon, endLat, endLon, false);
        final Call<ResponseBody>             call     = alxRoutesClientApi.getRoutes(hash);
        // With a null default, most IOExceptions make executeCall return null, and the check below
        // turns that into a RuntimeException; an UnknownHostException surfaces as
        // ServiceUnavailableException instead.
        final ResponseBody                   result   = RetrofitRequestCaller.executeCall(call, null);
        if (null == result) {
            throw new RuntimeException("Routes client exception");
        }

        try(final Reader reader = result.charStream()) {
            final AlxRoutesResponse response     = gson.fromJson(reader, AlxRoutesResponse.class);
            return Objects.requireNonNullElse(response, new AlxRoutesResponse());
        }
    }

    /**
     * Example: (52.1, 13.4, 52.5, 13.3, true) yields
     * "point=52.1,13.4&point=52.5,13.3&calc_points=false&vehicle=car&..." before encoding, with
     * each double printed by %s in its default string form.
     */
    private String getHash(final double startLat, final double startLon, final double endLat, final double endLon, final boolean distanceOnly) {
        final String query = String.format(
            "point=%s,%s&point=%s,%s&calc_points=%s&vehicle=car&weighting=fastest&points_encoded=true&instructions=false",
            startLat, startLon, endLat, endLon, !distanceOnly);
        return HashingUtils.encode(apiSecret, query);
    }
}
