/*
 * Response body reporting whether a token passed validation, plus an error message.
 */
package com.garlania.service.api.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class ApiTokenValidationResponse {
    
    /**
     * Lombok names the getter isValid(), which Jackson would expose as "valid"; the annotation
     * keeps the JSON key "isValid".
     */
    @JsonProperty("isValid")
    private boolean isValid;
    private String errorMessage;
}
