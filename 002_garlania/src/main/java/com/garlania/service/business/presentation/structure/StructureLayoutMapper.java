/*
 * Converts structure layouts between the stored entity form and the API view form, copying the
 * layout id, graph id and each node's id and x/y position. The two methods run the same field
 * mapping in opposite directions and share no state.
 */
package com.garlania.service.business.presentation.structure;

import com.garlania.data.scenario.structure.StructureLayout;
import com.garlania.data.scenario.structure.StructureLayoutNode;
import com.garlania.service.api.structure.ApiStructureLayout;
import com.garlania.service.api.structure.ApiStructureLayoutNode;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class StructureLayoutMapper {

    /**
     * A null entity yields null; otherwise each layout node becomes a view node in stream order,
     * so the position list keeps the entity's node order.
     */
    public ApiStructureLayout mapToView(StructureLayout entity) {
        if (entity == null) {
            return null;
        }
        return ApiStructureLayout.builder()
                .id(entity.getId())
                .graphId(entity.getGraphId())
                .nodePositionList(entity.getLayoutNodes().stream()
                        .map(n -> ApiStructureLayoutNode.builder()
                                .id(n.getId())
                                .y(n.getY())
                                .x(n.getX())
                                .build())
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Builds a new entity on each call, filled from the view's fields.
     */
    public StructureLayout mapToEntity(ApiStructureLayout view) {
        StructureLayout layout = new StructureLayout();
        layout.setId(view.getId());
        layout.setGraphId(view.getGraphId());
        // Each view node is copied into a new StructureLayoutNode, and the resulting list keeps
        // the order of the view's position list.
        layout.setLayoutNodes(view.getNodePositionList().stream()
                .map(node -> {
                    StructureLayoutNode ln = new StructureLayoutNode();
                    ln.setId(node.getId());
                    ln.setX(node.getX());
                    ln.setY(node.getY());
                    return ln;
                })
                .collect(Collectors.toList()));
        return layout;
    }
}
