/*
 * Pairs a user with license info; both fields are private, so access goes only through the Lombok
 * getters, setters and builder.
 */
package com.garlania.service.api.license;

import com.garlania.service.api.user.ApiUser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class ApiUserLicenseInfo {

    private ApiUser user;

    private ApiLicenseInfo license;
}
