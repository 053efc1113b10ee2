/*
 * Prepares user filter text for SpEL parsing. Text that already parses is kept as it is. Text that
 * does not is rebuilt so that each run between and/or keywords and parentheses becomes a quoted
 * string literal, which the converter then reads as one leaf.
 */
package com.garlania.service.business.specification.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.SpelParseException;

public class ExpressionValidator {
    /**
     * Both parse errors and IllegalStateException trigger escaping; any other exception propagates
     * to the caller.
     */
    public static String normalize(ExpressionParser parser, String value) {
        try {
            parser.parseExpression(value);
            return value;
        } catch (SpelParseException|IllegalStateException e) {
            return validateAndEscape(value);
        }
    }

    /**
     * Unlike normalize, a failed parse is not repaired and returns an empty string, and
     * IllegalStateException is not caught.
     */
    public static String validate(ExpressionParser parser, String value) {
        try
        {
            parser.parseExpression(value);
            return value;
        } catch(SpelParseException e) {
            return "";
        }
    }

//    \b(and|or)\b matches the keyword "and" or "or" with word boundaries
//    [()] matches parentheses
//    The CASE_INSENSITIVE flag makes it case-insensitive
    private static String validateAndEscape(String input) {
        // \b stops words such as band or order from being split. Matched keywords keep the case
        // they were typed in.
        Pattern pattern = Pattern.compile("\\b(and|or)\\b|[()]", Pattern
                .CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        List<String> parts = new ArrayList<>();
        int lastIndex = 0;
        while (matcher.find()) {
            if (matcher.start() > lastIndex) {
                String substr = input.substring(lastIndex, matcher.start()).trim();
                if (!substr.isEmpty()) {
                    // Doubling single quotes escapes them inside a SpEL string literal.
                    parts.add("'" + substr.replace("'", "''") + "'");
                }
            }
            parts.add(matcher.group());
            lastIndex = matcher.end();
        }

        // Text after the last match, or the whole input when nothing matched, becomes one final
        // literal.
        if (lastIndex < input.length()) {
            String leftover = input.substring(lastIndex).trim();
            if (!leftover.isEmpty()) {
                parts.add("'" + leftover.replace("'", "''") + "'");
            }
        }

        // Example: SKU 1 and a'b gives 'SKU 1' and 'a''b'.
        return String.join(" ", parts);
    }
}
