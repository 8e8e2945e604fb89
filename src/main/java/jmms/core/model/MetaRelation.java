/*
 * Describes one relation of an entity: its kind, target entity, optional join entity, the inverse
 * side, the join field pairs and a set of declared flags. Most flags are nullable Boolean, so
 * unset stays distinguishable from false; the isX helpers fold null into false. The generates text
 * is parsed lazily by mustGetGens into a cached Gens, and setGenerates clears that cache so a
 * later call parses again.
 */
package jmms.core.model;

import jmms.core.parser.GensParser;
import leap.lang.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetaRelation extends MetaObjNamed {

    /**
     * The relation kinds. getValue gives the hyphenated text form; for example MANY_TO_ONE yields
     * "many-to-one".
     */
    public enum Type {
        MANY_TO_ONE("many-to-one"),
        ONE_TO_MANY("one-to-many"),
        MANY_TO_MANY("many-to-many");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * One pair of joined fields: a local field name and the matching target field name. Both are
     * public and mutable, and the no-arg constructor leaves them null.
     */
    public static class JoinField {
        public String local;
        public String target;

        public JoinField() {

        }

        public JoinField(String local, String target) {
            this.local = local;
            this.target = target;
        }
    }

    protected Type                type;
    protected String              targetEntity;
    protected String              joinEntity;
    protected String              inverseRelationName;
    protected String[]            inverseFields;
    /**
     * These Boolean flags stay null when undeclared. Where an isX method exists, it returns true
     * only for Boolean.TRUE and false for both null and false. The getX methods return the raw
     * value, including null. optional and joinable have getters only.
     */
    protected Boolean             optional;
    protected Boolean             logical;
    protected Boolean             internal;
    protected Boolean             expandable;
    protected Boolean             queryable;
    protected Boolean             joinable;
    /**
     * embedded and override are primitive, so an undeclared value reads the same as false.
     */
    protected boolean             embedded;
    protected String              embeddedFileName;
    protected boolean             override;
    /**
     * This list starts empty, so addJoinField can append without a null check. Its size decides
     * whether getSingleLocalField succeeds.
     */
    protected List<JoinField>     joinFields = new ArrayList<>();
    /**
     * Extension attributes; null until set.
     */
    protected Map<String, Object> xattrs;
    protected String              generates;
    protected String              foreignKeyName;

    /**
     * A cache of the parsed generates text. mustGetGens fills it on first use, and setGenerates
     * resets it to null.
     */
    private GensParser.Gens gens;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * With no type set, isManyToOne, isOneToMany and isManyToMany all return false.
     */
    public boolean isManyToOne() {
        return type == Type.MANY_TO_ONE;
    }

    public boolean isOneToMany() {
        return type == Type.ONE_TO_MANY;
    }

    public boolean isManyToMany() {
        return type == Type.MANY_TO_MANY;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getJoinEntity() {
        return joinEntity;
    }

    public void setJoinEntity(String joinEntity) {
        this.joinEntity = joinEntity;
    }

    public String getInverseRelationName() {
        return inverseRelationName;
    }

    public void setInverseRelationName(String inverseRelationName) {
        this.inverseRelationName = inverseRelationName;
    }

    public String[] getInverseFields() {
        return inverseFields;
    }

    public void setInverseFields(String[] inverseFields) {
        this.inverseFields = inverseFields;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public Boolean getLogical() {
        return logical;
    }

    public boolean isLogical() {
        return Boolean.TRUE.equals(logical);
    }

    public void setLogical(Boolean logical) {
        this.logical = logical;
    }

    public Boolean getInternal() {
        return internal;
    }

    public boolean isInternal() {
        return Boolean.TRUE.equals(internal);
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public Boolean getExpandable() {
        return expandable;
    }

    public boolean isExpandable() {
        return Boolean.TRUE.equals(expandable);
    }

    public void setExpandable(Boolean expandable) {
        this.expandable = expandable;
    }

    public Boolean getQueryable() {
        return queryable;
    }

    public boolean isQueryable() {
        return Boolean.TRUE.equals(queryable);
    }

    public void setQueryable(Boolean queryable) {
        this.queryable = queryable;
    }

    public Boolean getJoinable() {
        return joinable;
    }

    public void setJoinable(Boolean joinable) {
        this.joinable = joinable;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public String getEmbeddedFileName() {
        return embeddedFileName;
    }

    public void setEmbeddedFileName(String embeddedFileName) {
        this.embeddedFileName = embeddedFileName;
    }

    /**
     * A narrow entity's relation that keeps its own settings instead of the wide one's.
     */
    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public List<JoinField> getJoinFields() {
        return joinFields;
    }

    public void setJoinFields(List<JoinField> joinFields) {
        this.joinFields = joinFields;
    }

    /**
     * Appends in call order, so the first pair added is the one at index 0.
     */
    public void addJoinField(JoinField joinField) {
        joinFields.add(joinField);
    }

    /**
     * Works only when exactly one join pair exists. For example, two pairs on relation "owner"
     * throw IllegalStateException with a message naming 'owner'. With one pair, it returns that
     * pair's local name, which may be null.
     */
    public String getSingleLocalField() {
        if(joinFields.size() != 1) {
            throw new IllegalStateException("Relation '" + name + "' must have a single join field");
        }
        return joinFields.get(0).local;
    }

    public Map<String, Object> getXattrs() {
        return xattrs;
    }

    public void setXattrs(Map<String, Object> xattrs) {
        this.xattrs = xattrs;
    }

    public String getGenerates() {
        return generates;
    }

    public void setGenerates(String generates) {
        this.generates = generates;
        // Clears the cached parse so the next mustGetGens call reflects the new text instead of
        // the old one.
        this.gens = null;
    }

    /**
     * Sub-resource operations of this relation; none is generated unless declared.
     */
    public GensParser.Gens mustGetGens() {
        // The value is built at most once until setGenerates clears it. Callers receive the same
        // mutable instance, so changes they make to it persist across calls.
        if(null == gens) {
            // Both null and empty text take this branch. They get a fresh Gens with all set to
            // false, and GensParser is not called.
            if(Strings.isEmpty(generates)) {
                gens = new GensParser.Gens();
                gens.setAll(false);
            }else {
                gens = GensParser.parse(generates);
            }
        }
        return gens;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public void setForeignKeyName(String foreignKeyName) {
        this.foreignKeyName = foreignKeyName;
    }

    /**
     * The title came with the definition rather than from the target entity.
     */
    public boolean isTitleDeclared() {
        // Reads the inherited title. Null and empty both count as not declared.
        return !Strings.isEmpty(title);
    }
}
