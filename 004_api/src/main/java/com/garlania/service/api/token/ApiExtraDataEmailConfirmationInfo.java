/*
 * Extra token data for email confirmation: the user the token belongs to and the time until which
 * generating a new token is blocked.
 */
package com.garlania.service.api.token;

import com.garlania.service.api.ApiExtraData;

import java.time.OffsetDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Setter
@Getter
@SuperBuilder
@ToString
@EqualsAndHashCode(callSuper = false)
public class ApiExtraDataEmailConfirmationInfo extends ApiExtraData {

    private OffsetDateTime regenerateBlockedUntilDate;
    private Long userId;
}
