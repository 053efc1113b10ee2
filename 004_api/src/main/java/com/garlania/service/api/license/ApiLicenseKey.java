/*
 * Single-field Lombok holder for an activation key string, settable directly or through generated
 * accessors and builder.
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
public class ApiLicenseKey {
    public String activationKey;
}
