/*
 * Lombok data holder for a license request: an order id, the requester's name, company and email,
 * and optional proxy settings, all public fields with generated accessors and builder.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ApiLicenseRequest {
    public String orderId;
    public String firstName;
    public String lastName;
    public String company;
    public String email;
    public boolean useProxy;
    public String httpProxy;
    public String proxyLogin;
    public String proxyPassword;
    /**
     * The proxy port is a String here, whereas ApiLicenseInfo keeps its server port as an int.
     */
    public String proxyPort;
}
