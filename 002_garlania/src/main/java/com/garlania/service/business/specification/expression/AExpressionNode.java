/*
 * Base type of the filter tree; every node reports its children.
 */
package com.garlania.service.business.specification.expression;

import java.util.List;

public abstract class AExpressionNode {
    public abstract List<AExpressionNode> getChildrenNode();
}
