/*
 * Variation payload whose body is a MultipleLinkBody; Lombok supplies the empty constructor, and
 * the other hands the body to the parent.
 */
package com.garlania.service.api.experiment.variation;

import com.garlania.service.api.experiment.variation.body.MultipleLinkBody;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ApiMultipleLinkListData extends ApiVariationData<MultipleLinkBody> {
    public ApiMultipleLinkListData (MultipleLinkBody body) {
        super(body);
    }
}
