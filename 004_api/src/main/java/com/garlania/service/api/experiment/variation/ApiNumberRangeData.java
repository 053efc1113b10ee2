/*
 * Variation payload typed to a NumberRangeBody; the explicit constructor stores the body through
 * the parent, and Lombok adds an empty one.
 */
package com.garlania.service.api.experiment.variation;

import com.garlania.service.api.experiment.variation.body.NumberRangeBody;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ApiNumberRangeData extends ApiVariationData<NumberRangeBody> {
    public ApiNumberRangeData (NumberRangeBody numberRangeBody) {
        super(numberRangeBody);
    }
}
