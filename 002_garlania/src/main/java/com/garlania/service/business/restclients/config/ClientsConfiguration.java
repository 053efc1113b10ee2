/*
 * Builds the Spring beans for outgoing HTTP: two OkHttpClient instances that log and retry, and a
 * Retrofit proxy for each remote API built on one of them. The routes, geo search and license
 * proxies take the unqualified client, which resolves to the @Primary one. The tiles proxy asks
 * for the tiles client by name. Base URLs come from properties under clients.*.
 */
package com.garlania.service.business.restclients.config;

import com.garlania.service.business.restclients.license.LicenseRequestApi;
import com.garlania.service.business.restclients.openstreetmap.ALXGeoSearchClientApi;
import com.garlania.service.business.restclients.routes.AlxRoutesClientApi;
import com.garlania.service.business.restclients.tiles.AlxTilesClientApi;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Configuration
@Slf4j
public class ClientsConfiguration {

  @Bean
  @Primary
  public OkHttpClient httpClient(Interceptor retryInterceptor) {
    // BASIC logs the request and response lines at trace level. The logger is added before the
    // retry interceptor, so retries run below it and only the final outcome is logged.
    HttpLoggingInterceptor loggerInterceptor = new HttpLoggingInterceptor(log::trace);
    loggerInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    return new OkHttpClient.Builder()
        .connectTimeout(1L, TimeUnit.MINUTES)
        .readTimeout(1L, TimeUnit.MINUTES)
        .writeTimeout(1L, TimeUnit.MINUTES)
        .addInterceptor(loggerInterceptor)
        .addInterceptor(retryInterceptor)
        .build();
  }

  /**
   * Same as the default client except that the connect timeout is read in seconds from a property;
   * read and write stay at one minute.
   */
  @Bean
  public OkHttpClient alxTilesHttpClient(Interceptor retryInterceptor,
      @Value("${clients.alxtiles.connection-timeout-seconds}") Long connectionTimeoutSeconds) {
    HttpLoggingInterceptor loggerInterceptor = new HttpLoggingInterceptor(log::trace);
    loggerInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    return new OkHttpClient.Builder()
        .connectTimeout(connectionTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(1L, TimeUnit.MINUTES)
        .writeTimeout(1L, TimeUnit.MINUTES)
        .addInterceptor(loggerInterceptor)
        .addInterceptor(retryInterceptor)
        .build();
  }

  @Bean
  public AlxTilesClientApi alxTilesClientApi(@Value("${clients.alxtiles.url}") String apiUrl,
      @Qualifier("alxTilesHttpClient") OkHttpClient httpClient) {
    return new Retrofit.Builder()
        .baseUrl(apiUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AlxTilesClientApi.class);
  }

  /**
   * Only this API gets the RxJava 2 call adapter, so only its interface may return Rx types; the
   * other proxies return plain Call objects.
   */
  @Bean
  public AlxRoutesClientApi alxRoutesClientApi(@Value("${clients.alxroutes.url}") String apiUrl,
      OkHttpClient httpClient) {
    return new Retrofit.Builder()
        .baseUrl(apiUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(AlxRoutesClientApi.class);
  }

  /**
   * The bean name openStreetMapApi differs from the type name, so name-based lookups must use this
   * name.
   */
  @Bean
  public ALXGeoSearchClientApi openStreetMapApi(@Value("${clients.alxgeosearch.url}") String apiUrl,
      OkHttpClient httpClient) {
    return new Retrofit.Builder()
        .baseUrl(apiUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ALXGeoSearchClientApi.class);
  }

  @Bean
  public LicenseRequestApi licenseRequestApi(@Value("${clients.license-request.url}") String apiUrl,
      OkHttpClient httpClient) {
    return new Retrofit.Builder()
        .baseUrl(apiUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(LicenseRequestApi.class);
  }

}
