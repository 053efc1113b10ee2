/*
 * Extends the index-selection value request with the names of fields to expand.
 */
package com.garlania.service.api.table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiIndexSelectionExpandRequest extends ApiIndexSelectionValueRequest {
    public List<String> expandableFields;
}
