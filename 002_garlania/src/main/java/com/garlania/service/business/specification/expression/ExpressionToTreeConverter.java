/*
 * Turns a user filter string into the filter tree: the string is normalized, parsed with SpEL, and
 * the resulting AST is walked. AND and OR operator nodes become inner nodes whose children are
 * converted recursively. Every other node, whatever its kind, becomes a leaf holding text.
 * Grouping follows SpEL precedence, so 'a' and 'b' or 'c' yields OR(AND(a, b), c).
 */
package com.garlania.service.business.specification.expression;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.Literal;
import org.springframework.expression.spel.ast.OpAnd;
import org.springframework.expression.spel.ast.OpMinus;
import org.springframework.expression.spel.ast.OpOr;
import org.springframework.expression.spel.ast.StringLiteral;
import org.springframework.expression.spel.standard.SpelExpression;

public class ExpressionToTreeConverter {
    /**
     * Normalizing first re-quotes text that would not parse. The cast needs the parser to return a
     * SpelExpression; any other result throws ClassCastException.
     */
    public AExpressionNode parseExpression(ExpressionParser parser, String expressionString) {
        Expression expression = parser.parseExpression(
                ExpressionValidator.normalize(parser, expressionString));
        SpelNode rootNode = ((SpelExpression) expression).getAST();
        return convertToNode(rootNode);
    }

    private AExpressionNode convertToNode(SpelNode node) {
        // Children are read in AST order, so operands keep their written left-to-right order in
        // the tree.
        if (node instanceof OpAnd) {
            ExpressionNodeAnd andNode = new ExpressionNodeAnd();
            for (int i = 0; i < node.getChildCount(); i++) {
                andNode.addChild(convertToNode(node.getChild(i)));
            }
            return andNode;
        } else if (node instanceof OpOr) {
            ExpressionNodeOr orNode = new ExpressionNodeOr();
            for (int i = 0; i < node.getChildCount(); i++) {
                orNode.addChild(convertToNode(node.getChild(i)));
            }
            return orNode;
        } else {
            // String literals give their unquoted value. A subtraction gives its operands joined by
            // hyphens. Any other node uses its AST text with one leading and one trailing quote stripped.
            if (((Class<?>)node.getClass()).isAssignableFrom(StringLiteral.class))
                return new ExpressionNodeCondition(
                        (String) ((StringLiteral)node).getLiteralValue().getValue());
            else if (node instanceof OpMinus)
                return new ExpressionNodeCondition(hyphenatedText(node));
            else
                return new ExpressionNodeCondition(
                        node.toStringAST().replaceAll("^[\"']|[\"']$", ""));
        }
    }

    private String hyphenatedText(SpelNode node) {
        // Number literals keep their typed text, so leading zeros stay ("SKU-001", not "SKU-1").
        if (node instanceof Literal && !(node instanceof StringLiteral)) return ((Literal) node).getOriginalValue();
        // Operands that are neither number literals nor subtractions, such as a bare identifier,
        // fall back to their AST text.
        if (!(node instanceof OpMinus)) return node.toStringAST();
        // A lone child marks a unary minus, so the operand's text gets a leading hyphen.
        if (node.getChildCount() == 1) return "-" + hyphenatedText(node.getChild(0));
        // Subtraction is left-associative, so SKU-001-A parses as (SKU-001)-A and recursion
        // rebuilds the text SKU-001-A.
        return hyphenatedText(node.getChild(0)) + "-" + hyphenatedText(node.getChild(1));
    }
}
