/*
 * Retrofit GET to the base URL itself, whose only input is the hash query parameter.
 */
package com.garlania.service.business.restclients.routes;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AlxRoutesClientApi {

    @GET(".")
    Call<ResponseBody> getRoutes(
        @Query("hash") String hash
    );
}
