/*
 * Data holder for a license reply: the license and user it concerns, a message, a reason for
 * lacking a license, and a status code string.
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
public class ApiLicenseResponse {

    ApiLicenseInfo license;

    ApiUser user;

    String message;

    String lackOfLicenseReason;

    String code;

    /**
     * True only when code equals the string "200"; a null code or "201" gives false.
     */
    public boolean isSuccessful() {
        return "200".equals(code);
    }
}
