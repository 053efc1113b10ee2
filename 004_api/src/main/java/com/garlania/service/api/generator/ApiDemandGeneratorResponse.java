package com.garlania.service.api.generator;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Result of the demand generator: also names the customers for which no demand was created.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@SuperBuilder
public class ApiDemandGeneratorResponse extends ApiGeneratorResponse {

    /**
     * Names of the customers skipped because no city was found near them
     */
    public List<String> skippedCustomers;
}
