/*
 * A status text with optional extra data; the two constants are the shared status values. The
 * SuperBuilder lets subtypes add fields while building status and extra in the same chain.
 */
package com.garlania.service.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * The outcome of a request that answers with a status and optional extra data.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@SuperBuilder
@NoArgsConstructor
public class ApiStatusResponse {

    public static final String Success = "Success";
    public static final String Error = "Error";

    /**
     * Success, Error or a status of a subtype
     */
    private String status;

    /**
     * Additional data of the outcome
     */
    private ApiExtraData extra;
}
