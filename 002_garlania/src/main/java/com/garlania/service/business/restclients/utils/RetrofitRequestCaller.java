package com.garlania.service.business.restclients.utils;

import com.garlania.service.exception.ManagerException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Wrapper to have one place to handle Retrofit requests.
 */
@Slf4j
public class RetrofitRequestCaller {

    /**
     * Executes request.
     *
     * @param <T>                 Response type.
     * @param call                Rest request.
     * @param defaultValue        Default result value.
     * @param propagateExceptions Exceptions to be propagated from the request.
     * @return Call result, or the default result if the request errors.
     * @throws ManagerException.ServiceUnavailableException If the host is unknown.
     * @throws IOException                                  If the communication error is one of the propagated exceptions.
     */
    @SneakyThrows
    public static <T> T executeCall(final Call<T> call, @Nullable final T defaultValue, final Class<? extends IOException>... propagateExceptions) {
        // @SneakyThrows lets the checked IOException rethrown below escape without a throws
        // clause.
        try {
            return execute(call);
        } catch (IOException exception) {
            log.warn("Client exception: {}", exception.getMessage());
            // Checked before the unknown-host case, so listing UnknownHostException here rethrows
            // it as is.
            if (Arrays.stream(propagateExceptions).anyMatch(c -> c.isInstance(exception))) {
                throw exception;
            }
            if (exception instanceof UnknownHostException) {
                throw new ManagerException.ServiceUnavailableException("i18n-exception_occurred_during_sending_license_key_request: " + exception.getLocalizedMessage());
            }
        }
        // Any other IOException, non-2xx replies included, is only logged and the default is
        // returned.
        return defaultValue;
    }

    /**
     * Without a default, every IOException becomes an unchecked RuntimeException carrying just the
     * message.
     */
    public static <T> T executeCall(final Call<T> call) {
        try {
            return execute(call);
        } catch (final IOException exception) {
            log.warn("Client exception: {}", exception.getMessage());
            throw new RuntimeException(exception.getMessage());
        }
    }

    @Nullable
    private static <T> T execute(final Call<T> call) throws IOException {
        final Response<T> response = call.execute();

        if (response.isSuccessful()) {
            // A successful reply can still have a null body, so callers must check for null.
            return response.body();
        }

        final ResponseBody errorBody = response.errorBody();
        // Reading the error body can itself throw IOException, which callers handle like any call
        // failure.
        final String       errorMessage = (errorBody == null)
            ? "Client unknown exception"
            : errorBody.string();

        throw new IOException(errorMessage);
    }

}
