/*
 * Inner filter-tree node where any one child may match. Children keep insertion order, and the
 * same mutable list is returned, so later additions stay visible to callers.
 */
package com.garlania.service.business.specification.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionNodeOr extends AExpressionNode  {
    private final List<AExpressionNode> childrenNode;

    public ExpressionNodeOr() {
        this.childrenNode = new ArrayList<>();
    }

    public void addChild(AExpressionNode node) {
        childrenNode.add(node);
    }

    @Override
    public List<AExpressionNode> getChildrenNode() {
        return childrenNode;
    }
}
