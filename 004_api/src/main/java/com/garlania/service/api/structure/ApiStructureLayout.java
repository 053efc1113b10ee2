/*
 * Holds a layout id, the id of its graph and a list of layout nodes, with Lombok builder and
 * accessors.
 */
package com.garlania.service.api.structure;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Builder
@Data
@AllArgsConstructor
public class ApiStructureLayout {
    private String id;
    private String graphId;
    private List<ApiStructureLayoutNode> nodePositionList;

}
