/*
 * Retrofit description of a GET to the base URL itself ("."), carrying one hash query parameter
 * and returning a list of results.
 */
package com.garlania.service.business.restclients.openstreetmap;

import com.garlania.service.business.restclients.openstreetmap.model.ALXGeoSearchResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ALXGeoSearchClientApi {
    @GET(".")
    Call<List<ALXGeoSearchResponse>> getLocation(@Query("hash") String hash);

}
