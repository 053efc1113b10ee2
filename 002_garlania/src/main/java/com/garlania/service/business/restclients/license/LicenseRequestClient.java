/*
 * Sends a license request through LicenseRequestApi and returns the server's reply text, turning a
 * missing reply into an IOException.
 */
package com.garlania.service.business.restclients.license;

import com.garlania.service.business.restclients.config.RestClient;
import com.garlania.service.business.restclients.utils.RetrofitRequestCaller;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

@RestClient
public class LicenseRequestClient {

  private final LicenseRequestApi licenseRequestApi;

  public LicenseRequestClient(LicenseRequestApi licenseRequestApi) {
    this.licenseRequestApi = licenseRequestApi;
  }

  public String sendRequest(String name, String email, String message) throws IOException {
    // iform and edition are fixed to "support" and "alx"; the name argument is sent as the from
    // parameter.
    ResponseBody responseBody = RetrofitRequestCaller.executeCall(
        licenseRequestApi.requestLicense(name, email, message, "support", "alx"),
        null,
        SocketException.class, UnknownHostException.class, SSLHandshakeException.class);
    // A null result from the caller means no body was obtained, which is reported as an
    // IOException.
    if (null == responseBody) {
      throw new IOException("Failed to get request license response.");
    }
    // string() reads the whole body into memory and closes it.
    return responseBody.string();
  }

}
