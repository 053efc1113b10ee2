/*
 * Request body for creating a conversion rule between two units given by numeric ids, scoped to a
 * project.
 */
package com.garlania.service.api.unit;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiUnitConversionRuleRequest {

    @NotNull
    @Positive
    public Double amountFrom;

    @NotNull
    public Long unitFrom;

    @NotNull
    @Positive
    public Double amountTo;

    @NotNull
    public Long unitTo;

    @NotNull
    public Long projectId;

}
