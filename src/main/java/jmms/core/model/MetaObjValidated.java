/*
 * Holds validation settings shared by named meta objects: required flag, regex pattern, enum
 * values, numeric bounds with exclusive flags, string length and array size limits, item
 * uniqueness, a multiple-of step and a resolved format. The pattern is compiled on first request
 * and cached, and setPattern drops that cache so the next request compiles the new text. The
 * has...Validation methods report which groups of limits are set.
 */
package jmms.core.model;

import leap.lang.Strings;

import java.util.regex.Pattern;

public class MetaObjValidated extends MetaObjNamed {

    protected Boolean    required;
    protected String     pattern;
    protected String[]   enums;
    protected Number     minimum;
    protected Number     maximum;
    protected Boolean    exclusiveMinimum;
    protected Boolean    exclusiveMaximum;
    protected Integer    minLength;
    protected Integer    maxLength;
    protected Integer    minItems;
    protected Integer    maxItems;
    protected Boolean    uniqueItems;
    protected Number     multipleOf;
    protected MetaFormat resolvedFormat;

    /**
     * Cache derived from pattern; only setPattern and getCompiledPattern touch it.
     */
    private Pattern compiledPattern;

    public Boolean getRequired() {
        return required;
    }

    public boolean isRequired() {
        // Null counts as not required.
        return null != required && required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        // Cleared so getCompiledPattern does not keep returning the regex of the previous pattern.
        this.compiledPattern = null;
    }

    public Pattern getCompiledPattern() {
        // Compiles at most once per pattern text. A null or empty pattern gives null. An invalid
        // regex makes Pattern.compile throw PatternSyntaxException on every call, because nothing
        // gets cached.
        if(null == compiledPattern && !Strings.isEmpty(pattern)) {
            compiledPattern = Pattern.compile(pattern);
        }
        return compiledPattern;
    }

    public String[] getEnums() {
        return enums;
    }

    public void setEnums(String[] enums) {
        this.enums = enums;
    }

    public Number getMinimum() {
        return minimum;
    }

    public void setMinimum(Number minimum) {
        this.minimum = minimum;
    }

    public Number getMaximum() {
        return maximum;
    }

    public void setMaximum(Number maximum) {
        this.maximum = maximum;
    }

    public Boolean getExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public void setExclusiveMinimum(Boolean exclusiveMinimum) {
        this.exclusiveMinimum = exclusiveMinimum;
    }

    public Boolean getExclusiveMaximum() {
        return exclusiveMaximum;
    }

    public void setExclusiveMaximum(Boolean exclusiveMaximum) {
        this.exclusiveMaximum = exclusiveMaximum;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public Boolean getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(Boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public Number getMultipleOf() {
        return multipleOf;
    }

    public void setMultipleOf(Number multipleOf) {
        this.multipleOf = multipleOf;
    }

    public MetaFormat getResolvedFormat() {
        return resolvedFormat;
    }

    public void setResolvedFormat(MetaFormat resolvedFormat) {
        this.resolvedFormat = resolvedFormat;
    }

    public boolean hasStringValidation() {
        // An empty pattern does not count, in line with getCompiledPattern returning null for it.
        return null != minLength || null != maxLength || !Strings.isEmpty(pattern);
    }

    public boolean hasNumberValidation() {
        // Only the two bounds count; exclusiveMinimum, exclusiveMaximum or multipleOf alone leave
        // this false.
        return null != minimum || null != maximum;
    }

    public boolean hasArrayValidation() {
        // uniqueItems alone leaves this false.
        return null != minItems || null != maxItems;
    }

    public boolean hasEnumValidation() {
        // An enum array of length zero counts as no enum validation.
        return null != enums && enums.length > 0;
    }
}
