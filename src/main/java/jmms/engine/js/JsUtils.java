/*
 * Scans JavaScript source text without a full parser. It finds where a leading block comment ends,
 * and where the first top-level function body closes before another top-level function declaration
 * begins. Brace depth is tracked and quoted strings are skipped, so braces or the word function
 * inside strings or nested blocks do not count.
 */
package jmms.engine.js;

import leap.lang.Strings;

class JsUtils {

    private static final String FUNC_STR = "function";
    private static final int    FUNC_LEN = FUNC_STR.length();

    /**
     * Returns the index just after a leading block comment (the header comment), or 0 without one.
     */
    static int skipHeaderComment(String s){
        int start = s.length() - Strings.trimStart(s).length();
        int end = s.startsWith("/*", start) ? s.indexOf("*/", start + 2) : -1;
        return end < 0 ? 0 : end + 2;
    }

    /**
     * With no ')' in the text, indexOf gives -1 and the scan starts at 0.
     */
    static int findNextExternalFunction(String s){
        return findNextExternalFunction(s, s.indexOf(')')+1);
    }

    static int findNextExternalFunction(String s, int start){
        int opened = 0;
        for(int i=start; i<s.length(); i++) {

            char c = s.charAt(i);

            if (c == '"') {
                i = skipQuotedString(s, '"', i + 1);
                continue;
            } else if (c == '\'') {
                i = skipQuotedString(s, '\'', i + 1);
                continue;
            } else if (c == '{') {
                opened++;
                continue;
            } else if (c == '}') {
                opened--;
                continue;
            } else if (opened == 0) {

                // A top-level 'function' preceded by '=' or ':' is a function expression being
                // assigned, so it is passed over; any other one counts as a new declaration, and
                // the index just after the last '}' before it is returned.
                if (i + FUNC_LEN < s.length() && s.indexOf(FUNC_STR, i) == i) {

                    c = lastNonSpaceChar(s,start,i);
                    if(c != '=' && c != ':') {
                        return s.lastIndexOf('}', i) + 1;
                    }
                }
            } else {
                continue;
            }
        }

        return -1;
    }

    private static char lastNonSpaceChar(String s, int start, int pos) {
        for(int i=pos-1; i>start; i--) {
            char c = s.charAt(i);
            if(!Character.isWhitespace(c)){
                return c;
            }
        }
        return s.charAt(start);
    }

    private static boolean isNextFunction(String s, int i){
        if (i + FUNC_LEN < s.length()) {
            return s.indexOf(FUNC_STR ,i) == i;
        }
        return false;
    }

    private static int skipQuotedString(String s, char quote, int start){
        boolean escaped = false;
        for(int i=start;i<s.length(); i++) {
            char c = s.charAt(i);

            if (!escaped && c == quote) {
                return i;
            } else if (!escaped && c == '\\') {
                escaped = true;
            } else {
                escaped = false;
            }
        }
        return start;
    }
}
