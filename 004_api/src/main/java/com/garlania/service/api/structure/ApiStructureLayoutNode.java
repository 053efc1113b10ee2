/*
 * Holds an x and y coordinate as doubles for one node id, built with the Lombok builder or filled
 * through setters.
 */
package com.garlania.service.api.structure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Position of one node of the structure view, keyed by the node's string id.
 */
@NoArgsConstructor
@Builder
@Data
@AllArgsConstructor
public class ApiStructureLayoutNode {
    private String id;
    private double x;
    private double y;
}
