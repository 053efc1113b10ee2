/*
 * Index-selection request that also carries one untyped value.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiIndexSelectionValueRequest extends ApiIndexSelectionRequest {
    public Object value;
}
