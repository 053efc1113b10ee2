/*
 * Lombok holder for a request outcome: a success flag that defaults to false, plus an
 * ApiLicenseKeyRequestDetails object.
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
public class ApiLicenseRequestResponse {
    public boolean                    success;
    public ApiLicenseKeyRequestDetails details;
}
