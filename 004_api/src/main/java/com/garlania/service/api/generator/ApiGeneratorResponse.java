package com.garlania.service.api.generator;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Result of a generator run.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class ApiGeneratorResponse {

    /**
     * Whether anything was generated
     */
    public boolean success;

    /**
     * Localized warning, e.g. when fewer locations were found than requested; null if none
     */
    public String warning;
}
