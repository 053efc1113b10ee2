/*
 * Retrofit description of one POST to /licenseform, with every form value sent as a URL query
 * parameter rather than in a body.
 */
package com.garlania.service.business.restclients.license;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LicenseRequestApi {
  /**
   * The leading slash resolves the path against the host root, dropping any path in the base URL.
   */
  @POST("/licenseform")
  Call<ResponseBody> requestLicense(@Query("from") String from,
      @Query("email") String email,
      @Query("request") String request,
      @Query("__iform") String iform,
      @Query("edition") String edition);
}
