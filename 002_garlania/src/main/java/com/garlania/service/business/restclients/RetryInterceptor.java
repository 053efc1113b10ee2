/*
 * OkHttp interceptor that repeats a request until a successful response arrives, making at most
 * four attempts: the first try and three retries. Exceptions from earlier attempts are swallowed
 * and trigger another try. Only the last attempt rethrows its exception. If the last attempt
 * returns an unsuccessful response, that response is returned as is.
 */
package com.garlania.service.business.restclients;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RetryInterceptor implements Interceptor {

  private static final int RETRY_LIMIT = 3;

  @NotNull
  @Override
  public Response intercept(@NotNull Chain chain) throws IOException {
    Request request = chain.request();
    Optional<Response> response = getResponse(chain, request, false);
    int tryCount = 0;
    // Trace: the first call fails, then tryCount goes to 1, 2 and 3; the loop stops once it
    // reaches RETRY_LIMIT, whatever the last result.
    while (!isResponseSuccessful(response.orElse(null)) && Integer.compare(tryCount, RETRY_LIMIT) < 0) {
      log.debug("Request is not successful - {}", tryCount);
      // Each failed response is closed before retrying so its connection and body are released.
      response.ifPresent(Response::close);
      // The pre-increment makes only the third retry pass true, so earlier exceptions are
      // swallowed.
      response = getResponse(chain, request, ++tryCount >= RETRY_LIMIT);
    }

    return response.orElseThrow();
  }

  private Optional<Response> getResponse(@NotNull Chain chain, @NotNull Request request, boolean throwOnException)
      throws IOException {
    Response response = null;
    try {
      response = chain.proceed(request);
    } catch (Exception exception) {
      if (throwOnException) {
        throw exception;
      }
    }

    return Optional.ofNullable(response);
  }

  private boolean isResponseSuccessful(Response response) {
    return null != response && response.isSuccessful();
  }
}
