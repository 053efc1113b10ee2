/*
 * Looks up one location for a free-text query. It builds the query string locally and encodes it
 * with the configured secret through HashingUtils. Only that encoded value is sent through
 * ALXGeoSearchClientApi. It returns the first result, or null when none match.
 */
package com.garlania.service.business.restclients.openstreetmap;

import com.garlania.service.business.gis.HashingUtils;
import com.garlania.service.business.restclients.config.RestClient;
import com.garlania.service.business.restclients.openstreetmap.model.ALXGeoSearchResponse;
import com.garlania.service.business.restclients.utils.RetrofitRequestCaller;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;

import retrofit2.Call;

@RestClient
public class ALXGeoSearchClient {

  /**
   * Sent as limit=1, so the service is asked for a single location.
   */
  private static final int LOCATIONS_IN_RESPONSE = 1;
  private static final String FORMAT = "json";
  private static final String PRODUCT = "alx";

  private final ALXGeoSearchClientApi ALXGeoSearchClientApi;
  private final String apiSecret;

  public ALXGeoSearchClient(ALXGeoSearchClientApi ALXGeoSearchClientApi,
      @Value("${clients.alxgeosearch.secret}") String apiSecret) {
    this.ALXGeoSearchClientApi = ALXGeoSearchClientApi;
    this.apiSecret = apiSecret;
  }

  @Nullable
  public ALXGeoSearchResponse findBy(String query) {
    // The query is not sent as its own parameter; only the encoded string from getHash goes out.
    Call<List<ALXGeoSearchResponse>> call = ALXGeoSearchClientApi.getLocation(getHash(query));
    List<ALXGeoSearchResponse> result = RetrofitRequestCaller.executeCall(call, null);
    if (null == result) {
      // A null result is treated as having no connection, and is reported with a message key
      // rather than display text.
      throw new RuntimeException("i18n-GeoCoding_NoInternetConnection");
    }

    // An empty list gives null, which is why the method is @Nullable.
    return !result.isEmpty() ? result.get(0) : null;
  }

  private String getHash(String query) {
    // Example: query Berlin gives "q=Berlin&format=json&limit=1&product=alx". The query is
    // inserted unescaped, so an & or = in it changes the string that gets encoded.
    final String hash = String.format("q=%s&format=%s&limit=%s&product=%s", query, FORMAT, LOCATIONS_IN_RESPONSE,
        PRODUCT);
    return HashingUtils.encode(apiSecret, hash);
  }
}
