/*
 * A node lists the facilities it stands for: one entry for a single facility, several for a group
 * or mixed node, all under the node's type.
 */
package com.garlania.service.api.structure;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Node of the structure view: one facility, or several (a group or a mixed node) of the given
 * type.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiStructureNode {
    private String id;
    private ApiFacilityType type;
    private List<ApiStructureFacility> facilities;
}
