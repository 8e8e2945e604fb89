/*
 * Reads the name and argument names of the first function declared in a script and exposes them
 * through ApiFunctionInfo. parse finds the "function" keyword starting from the offset
 * JsUtils.skipHeaderComment returns. It takes the text before the next '(' as the name and the
 * text up to the following ')' as comma-separated arguments. The function body after the closing
 * parenthesis is not read.
 */
package jmms.engine.js;

import java.util.ArrayList;
import java.util.List;

import jmms.engine.func.ApiFunctionInfo;

import leap.lang.Strings;

final class FuncInfo implements ApiFunctionInfo {

    private static final String FUNC = "function";

    private String   name;
    private String[] args;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getArgs() {
        return args;
    }

    /**
     * Returns null when the script has no "function" keyword after its header comment. Throws IllegalStateException when no
     * '(' follows it.
     */
    public static FuncInfo parse(String script) {
        String s = script.trim();

        int index = s.indexOf(FUNC, JsUtils.skipHeaderComment(s));
        if(index < 0) {
            return null;
        }

        s = s.substring(index + FUNC.length()).trim();

        FuncInfo fi = new FuncInfo();
        List<String> argList = new ArrayList<>();

        // Scanning starts right after the keyword. For "function add(a,b){...}" the name is "add",
        // for "function(a,b){...}" it is empty.
        int pos = 0;

        for(;;) {

            // Reaching the end before any '(' means a keyword without a parameter list, e.g.
            // "function add", and is rejected.
            if(pos == s.length()) {
                throw new IllegalStateException("Invalid js -> " + script);
            }
            if(s.charAt(pos) == '(') {

                fi.name = s.substring(0, pos).trim();

                int start = pos + 1;

                // Moves pos to the first ')' after the '('; running off the end without finding
                // one throws.
                for(;;) {
                    if(pos + 1 == s.length()) {
                        throw new IllegalStateException("Invalid js -> " + script);
                    }
                    pos++;
                    if(s.charAt(pos) == ')') {
                        break;
                    }
                }
                String args = s.substring(start, pos).trim();

                if(args.length() > 0) {
                    // For "(a,b)" args is "a,b" and argList gets two entries; "()" leaves argList
                    // empty, so getArgs returns a zero-length array rather than null.
                    for(String part : Strings.split(args,',')) {
                        argList.add(part);
                    }
                }

                s = s.substring(pos+1).trim();
                break;
            }
            pos++;
        }

        fi.args = argList.toArray(new String[0]);

        return fi;
    }
}
