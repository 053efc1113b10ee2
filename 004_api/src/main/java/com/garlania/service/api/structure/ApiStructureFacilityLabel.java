/*
 * Pairs a structure node with input and output string lists; Lombok @Data supplies accessors,
 * equals, hashCode and toString.
 */
package com.garlania.service.api.structure;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiStructureFacilityLabel {
    private ApiStructureNode node;
    private List<String> input;
    private List<String> output;
}
