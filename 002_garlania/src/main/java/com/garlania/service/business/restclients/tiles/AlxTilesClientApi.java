/*
 * Retrofit GET to the base URL, returning the raw body for a request carried only in the hash
 * query parameter.
 */
package com.garlania.service.business.restclients.tiles;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AlxTilesClientApi {

    @GET(".")
    Call<ResponseBody> getTile(
      @Query("hash") String hash
    );
}
