/*
 * Leaf of the filter tree holding one search text. It has no children, so recursive traversal
 * stops here.
 */
package com.garlania.service.business.specification.expression;

import java.util.List;

public class ExpressionNodeCondition extends AExpressionNode {
    private final String value;

    public ExpressionNodeCondition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public List<AExpressionNode> getChildrenNode() {
        return List.of();
    }
}
