/*
 * Request body holding a run configuration id, an ApiVariation and a list of table selection
 * values.
 */
package com.garlania.service.open.api;

import com.garlania.service.api.experiment.variation.ApiVariation;

import java.util.List;

import lombok.Data;

@Data
public class ApiVariationCreateRequest {
    private Long rcId;
    private ApiVariation apiVariation;
    private List<ApiBaseIndexSelectionValueRequest> tableSelections;

}
