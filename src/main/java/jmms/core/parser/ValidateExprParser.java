/*
 * Reads a field's validate expression from left to right, one rule "name(args)" at a time, and
 * writes each rule's limits onto the given format. parse skips separators and finds the next '('
 * and its matching ')' with findClose. It then picks a rule by the lower-cased name; range and
 * number turn the comma-split arguments into ints or a BigDecimal. A malformed rule, an unknown
 * name or a bad number throws IllegalStateException, and rules parsed before it stay set on the
 * target.
 */
package jmms.core.parser;

import java.math.BigDecimal;

import jmms.core.model.MetaFormat;

import leap.lang.Strings;

/**
 * Parses the "validate" of a field, rules separated by spaces, ',' or ';':
 * <pre>
 * length(max) length(min,max)   the string's length
 * min(n) max(n)                 the number's range
 * size(max) size(min,max)       the array's size
 * enums(a,b,c)                  the allowed values
 * pattern(regex)                the regular expression, whose '(' and ')' must pair up unless escaped
 * </pre>
 */
public final class ValidateExprParser {

    public static void parse(String validateExpr, MetaFormat target) {
        String s = validateExpr;
        int i = 0;
        while(i < s.length()) {
            char c = s.charAt(i);
            if(Character.isWhitespace(c) || c == ',' || c == ';') {
                i++;
                continue;
            }

            // The name is everything from i up to the next '(', so a rule without parentheses,
            // such as "required", fails here instead of being skipped.
            int open = s.indexOf('(', i);
            if(open < 0) {
                throw new IllegalStateException("Invalid validate expression '" + s + "', expected '(' after '" + s.substring(i) + "'");
            }
            // Nested groups in a pattern such as "pattern(^(a|b)$)" end at the last ')', not at
            // the first one.
            int close = findClose(s, open);

            String   name = s.substring(i, open).trim();
            // arg is kept unsplit for pattern, since splitting on ',' would break a regex such as
            // "a{1,3}".
            String   arg  = s.substring(open + 1, close);
            String[] args = Strings.split(arg, ',');

            switch (name.toLowerCase()) {
                case "length":
                    int[] length = range(s, name, args);
                    // range gives -1 for a rule with one argument, so "length(50)" sets only
                    // maxLength 50, while "length(2,50)" sets 2 and 50.
                    if(length[0] >= 0) {
                        target.setMinLength(length[0]);
                    }
                    target.setMaxLength(length[1]);
                    break;
                case "size":
                    int[] size = range(s, name, args);
                    if(size[0] >= 0) {
                        target.setMinItems(size[0]);
                    }
                    target.setMaxItems(size[1]);
                    break;
                case "min":
                    target.setMinimum(number(s, name, args));
                    break;
                case "max":
                    target.setMaximum(number(s, name, args));
                    break;
                case "enums":
                    target.setEnums(args);
                    break;
                case "pattern":
                    target.setPattern(arg);
                    break;
                default:
                    throw new IllegalStateException("Unknown rule '" + name + "' in validate expression '" + s + "'");
            }

            // Resumes after the closing ')', so the next rule starts at the separator that
            // follows.
            i = close + 1;
        }
    }

    /**
     * The index of the ')' that closes the '(' at the given index.
     */
    private static int findClose(String s, int open) {
        int depth = 0;
        for(int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash skips the next character, so "\(" or "\)" in a regex leaves the depth
            // unchanged.
            if(c == '\\') {
                i++;
            }else if(c == '(') {
                depth++;
            }else if(c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalStateException("Invalid validate expression '" + s + "', ')' expected");
    }

    /**
     * Returns {min, max}, min -1 when only max is given.
     */
    private static int[] range(String s, String name, String[] args) {
        if(args.length != 1 && args.length != 2) {
            throw new IllegalStateException("'" + name + "' takes one or two numbers in validate expression '" + s + "'");
        }
        try {
            // The last argument is always max: {"2","50"} gives min 2 and max 50, and {"50"} gives
            // min -1.
            int max = Integer.parseInt(args[args.length - 1]);
            return new int[]{args.length == 2 ? Integer.parseInt(args[0]) : -1, max};
        }catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid numbers of '" + name + "' in validate expression '" + s + "'");
        }
    }

    private static BigDecimal number(String s, String name, String[] args) {
        if(args.length != 1) {
            throw new IllegalStateException("'" + name + "' takes one number in validate expression '" + s + "'");
        }
        try {
            // BigDecimal keeps decimals exactly, e.g. "min(0.5)".
            return new BigDecimal(args[0]);
        }catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid number '" + args[0] + "' of '" + name + "' in validate expression '" + s + "'");
        }
    }

    private ValidateExprParser() {

    }
}
