package jmms.core.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaResponse;

import leap.lang.Beans;
import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.convert.Converts;

/**
 * Parses the header comment, a leading block comment, of an operation file (.sql or .js) or of
 * a parameter or response set:
 * <pre>
 * /**
 *  * Finds the orders of a user.          first text line: the summary
 *  * Only paid orders are listed.         other text lines: the description
 *  * &#64;param {string} userId the user     a required parameter, "{type}" is optional
 *  * &#64;param {integer} [limit] max rows   an optional parameter
 *  * &#64;return {Order[]} the orders        the response, "&#64;response 404 {Error} desc" with a status
 *  * &#64;mapping com.example.Paging         a mapping class of a parameter set
 *  * &#64;params Paging                      copies of the parameters of the set params/paging.js
 *  * &#64;responses Ok                       copies of the responses of the set responses/ok.js
 *  * &#64;ignore                             the file is not read
 *  * &#64;method POST                        any other tag is a property, also set on the operation
 *  *&#47;
 * </pre>
 */
public class OperationParser {

    private final String        content;
    private       MetaApi       api;
    private       MetaOperation op;

    private String  rest;
    private boolean ignore;

    private final Map<String, Object> properties         = new HashMap<>();
    private final List<String>        mappingClassNames = new ArrayList<>();

    /**
     * The operation is created when the content has a header comment.
     */
    public OperationParser(String content) {
        this.content = content;
        // Starts as the whole content, so it stays that way when parseComment finds no header.
        this.rest    = content;
    }

    /**
     * Parses into the given operation.
     */
    public OperationParser(String content, MetaApi api, MetaOperation op) {
        this(content);
        this.api = api;
        this.op = op;
    }

    public OperationParser parseComment() {
        // Only a block comment at the very start, after whitespace, is the header. A later one
        // stays in rest.
        String s = Strings.trimStart(content);
        if(!s.startsWith("/*")) {
            return this;
        }

        int end = s.indexOf("*/", 2);
        if(end < 0) {
            throw new IllegalStateException("The header comment is not closed by '*/'");
        }
        rest = s.substring(end + 2);

        // Created only when a header exists, so getOperation stays null without a header and
        // without a given operation.
        if(null == op) {
            op = new MetaOperation();
        }

        List<String> text = new ArrayList<>();
        // Each line loses surrounding space and its leading '*'s, so " * text" and "text" read the
        // same. Blank lines are dropped, so the description has no empty lines.
        for(String line : s.substring(2, end).split("\r?\n")) {
            line = Strings.trimStart(line.trim(), '*').trim();
            // Tags are applied in file order: parameters are added in that order, and a later tag
            // with the same name overwrites an earlier property.
            if(line.startsWith("@")) {
                parseTag(line);
            }else if(!line.isEmpty()) {
                text.add(line);
            }
        }

        if(!text.isEmpty()) {
            op.setSummary(text.get(0));
            if(text.size() > 1) {
                // Every text line after the first goes into the description, joined by '\n'.
                op.setDescription(Strings.join(text.subList(1, text.size()), '\n'));
            }
        }

        return this;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /**
     * The content after the header comment, or all of it without one.
     */
    public String rest() {
        return rest;
    }

    /**
     * The value of a tag: {@link Boolean} for a bare tag and for "true" or "false", else the text.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String[] getMappingClassNames() {
        return mappingClassNames.toArray(new String[0]);
    }

    /**
     * Null when there is no header comment and no operation was given.
     */
    public MetaOperation getOperation() {
        return op;
    }

    private void parseTag(String line) {
        // The tag name ends at the first whitespace. A bare "@ignore" gets an empty value.
        int index = Strings.indexOfWhitespace(line);

        String name  = index < 0 ? line.substring(1) : line.substring(1, index);
        String value = index < 0 ? "" : line.substring(index).trim();

        switch (name) {
            case "ignore":
                ignore = true;
                break;
            case "param":
                op.addParameter(parseParameter(line, value));
                break;
            case "return":
            case "returns":
                // Status 0 marks a response declared without a status.
                op.getResponses().add(parseResponse(0, value));
                break;
            case "response":
                int i = Strings.indexOfWhitespace(value);
                String status = i < 0 ? value : value.substring(0, i);
                try {
                    // "@response 404 {Error} not found" gives status 404, type "Error" and
                    // description "not found".
                    op.getResponses().add(parseResponse(Integer.parseInt(status), i < 0 ? "" : value.substring(i).trim()));
                }catch (NumberFormatException e) {
                    throw new IllegalStateException("Invalid status '" + status + "' at '" + line + "'");
                }
                break;
            case "params":
                for(String set : Strings.splitCommaOrWhitespaces(value)) {
                    // Set names are split on commas or whitespace. Without an api every lookup
                    // fails, so "@params" and "@responses" need the constructor that takes an api.
                    findSet(null == api ? null : api.getParameterSets(), set, line).getItems().forEach(p -> op.addParameter(Beans.copyNew(p)));
                }
                break;
            case "responses":
                for(String set : Strings.splitCommaOrWhitespaces(value)) {
                    findSet(null == api ? null : api.getResponseSets(), set, line).getItems().forEach(r -> op.getResponses().add(Beans.copyNew(r)));
                }
                break;
            case "mapping":
                mappingClassNames.addAll(Arrays.asList(Strings.splitCommaOrWhitespaces(value)));
                break;
            default:
                // "@hidden" gives TRUE and "@hidden False" gives FALSE. Any other text stays a
                // string.
                Object v = value.isEmpty() ? Boolean.TRUE :
                           ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) ? Boolean.valueOf(value) : value;
                properties.put(name, v);
                setOperationProperty(line, name, v);
        }
    }

    private <T> T findSet(Map<String, T> sets, String name, String line) {
        T set = null == sets ? null : sets.get(name);
        if(null == set) {
            throw new IllegalStateException("The set '" + name + "' not found at '" + line + "'");
        }
        return set;
    }

    private MetaParameter parseParameter(String line, String value) {
        MetaParameter p = new MetaParameter();

        String[] typeAndRest = typeAndRest(value);
        p.setType(typeAndRest[0]);

        String s = typeAndRest[1];
        int index = Strings.indexOfWhitespace(s);
        String name = index < 0 ? s : s.substring(0, index);
        // The name is empty when the value is only "{type}".
        if(name.isEmpty()) {
            throw new IllegalStateException("The name of parameter must not be empty at '" + line + "'");
        }

        // "[name]" is optional as in jsdoc, otherwise required.
        if(name.startsWith("[") && name.endsWith("]")) {
            p.setName(name.substring(1, name.length() - 1));
            p.setRequired(false);
        }else{
            p.setName(name);
            p.setRequired(true);
        }

        // The index is never 0 here, since an empty name has already thrown.
        if(index > 0) {
            p.setDescription(s.substring(index).trim());
        }
        return p;
    }

    private MetaResponse parseResponse(int status, String value) {
        MetaResponse r = new MetaResponse();
        r.setStatus(status);

        String[] typeAndRest = typeAndRest(value);
        r.setType(typeAndRest[0]);
        if(!typeAndRest[1].isEmpty()) {
            r.setDescription(typeAndRest[1]);
        }
        return r;
    }

    /**
     * Splits "{type} rest" into the type (null without braces) and the rest.
     */
    private String[] typeAndRest(String value) {
        if(value.startsWith("{")) {
            // The first '}' closes the type, so a type cannot hold '}'. "{Order[]} the orders"
            // gives {"Order[]", "the orders"}.
            int end = value.indexOf('}');
            if(end < 0) {
                throw new IllegalStateException("The type '" + value + "' is not closed by '}'");
            }
            return new String[]{value.substring(1, end).trim(), value.substring(end + 1).trim()};
        }
        return new String[]{null, value};
    }

    private void setOperationProperty(String line, String name, Object value) {
        BeanProperty bp = BeanType.of(op.getClass()).tryGetProperty(name);
        // Only a writable property of a simple value type is set. Any other tag stays in
        // properties only. A failed conversion is reported with its line.
        if(null != bp && bp.isWritable() && Classes.isSimpleValueType(bp.getType())) {
            try {
                bp.setValue(op, Converts.convert(value, bp.getType()));
            }catch (RuntimeException e) {
                throw new IllegalStateException("Invalid value at '" + line + "', " + e.getMessage(), e);
            }
        }
    }
}
