/*
 * Adds the username to a token response's extra data. Because callSuper is false, equals and
 * hashCode compare only username and ignore the inherited fields of ApiExtraData.
 */
package com.garlania.service.api.token;

import com.garlania.service.api.ApiExtraData;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Extra data of a token response: the user's name.
 */
@Setter
@Getter
@SuperBuilder
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = false)
public class ApiExtraDataUserInfo extends ApiExtraData {

    private String username;
}
