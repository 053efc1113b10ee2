/*
 * Describes one experiment variation: the object type, object and parameter it targets, its
 * variation type, and its data payload, with every field but id required under bean validation.
 */
package com.garlania.service.api.experiment.variation;

import com.garlania.service.api.ApiIdNameObject;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @AllArgsConstructor @NoArgsConstructor
public class ApiVariation {
    public Long id;
    @NotNull
    public ApiIdNameObject objectType;
    @NotNull
    public ApiIdNameObject object;
    @NotNull
    public ApiIdNameObject parameter;
    @NotNull
    public ApiIdNameObject variationType;
    @NotNull
    public ApiVariationData<?> data;
}
