/*
 * Variation payload whose body is a LinkListBody; Lombok adds the empty constructor, the other
 * passes the body up.
 */
package com.garlania.service.api.experiment.variation;

import com.garlania.service.api.experiment.variation.body.LinkListBody;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ApiLinkListData extends ApiVariationData<LinkListBody> {
    public ApiLinkListData (LinkListBody body) {
        super(body);
    }
}
