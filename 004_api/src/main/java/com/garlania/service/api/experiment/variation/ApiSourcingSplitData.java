/*
 * Variation payload whose body is a SourcingSplitBody; Lombok adds the empty constructor, and the
 * other passes the body to the parent.
 */
package com.garlania.service.api.experiment.variation;

import com.garlania.service.api.experiment.variation.body.SourcingSplitBody;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ApiSourcingSplitData extends ApiVariationData<SourcingSplitBody> {
    public ApiSourcingSplitData (SourcingSplitBody body) {
        super(body);
    }
}
