/*
 * Generic base holding a single body of type T, which subclasses fix and set through the
 * constructor.
 */
package com.garlania.service.api.experiment.variation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor @AllArgsConstructor @Getter @Setter
public class ApiVariationData<T> {
    private T body;
}
