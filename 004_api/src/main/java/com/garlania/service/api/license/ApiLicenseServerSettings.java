/*
 * Value pair of license server host and port; Lombok equality and hash code compare both fields,
 * and a port may be null.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class ApiLicenseServerSettings {

    public String server;

    public Integer port;

}
