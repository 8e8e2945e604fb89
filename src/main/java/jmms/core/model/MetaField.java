/*
 * Describes one entity field: column and type settings, capability flags boxed so that null means
 * not set, default and value expressions, relation links, and ordering hints. It also holds slots
 * for the resolved type, option set and API property builder. Four merge methods move settings
 * between definitions. applyExtension overlays another field, tryCopyFromDomain fills gaps from a
 * domain while leaving column and type settings alone, checkAndApplyBaseOfWide makes a
 * narrow-entity field follow its wide field's column and identity, and tryCopyTypeTo is the
 * gap-filling type copy that checkAndApplyBaseOfWide ends with. The is-methods turn the boxed
 * flags into yes-or-no answers, and getSortOrder supplies the position that Ordered uses.
 */
package jmms.core.model;

import leap.lang.Ordered;
import leap.lang.Strings;
import leap.lang.expression.Expression;
import leap.lang.meta.MType;
import leap.web.api.meta.model.MApiPropertyBuilder;

import java.util.Map;

/**
 * Implements Ordered through getSortOrder, which reads the optional order value.
 */
public class MetaField extends MetaObjValidated implements Ordered {

    /**
     * type, dataType, length, precision, scale and resolvedType are the settings tryCopyTypeTo
     * passes on. A domain never supplies type, length, precision or scale, because
     * tryCopyFromDomain excludes them.
     */
    protected String               type;
    protected String               dataType;
    /**
     * Set directly or inherited. applyExtension replaces it only when the other field declared its
     * column or this one is empty, and a narrow field takes the wide column unless it declared its
     * own.
     */
    protected String               column;
    protected Integer              length;
    protected Integer              precision;
    protected Integer              scale;
    /**
     * columnNull and columnDefault are both excluded from the domain copy, so a domain never fills
     * them.
     */
    protected Boolean              columnNull;
    protected String               columnDefault;
    /**
     * Primitive, so false when unset. Identity together with increment keeps a field out of
     * default creation, and identity alone keeps it out of default update.
     */
    protected boolean              identity;
    protected boolean              increment;
    protected boolean              unique;
    protected boolean              foreign;
    /**
     * The boxed flags from here on keep null for not set. isInternal and isMeta read null as
     * false, while isPersistent reads a null persist as true.
     */
    protected Boolean              internal;
    protected Boolean              logical;
    protected Boolean              persist;
    /**
     * Only an explicit false on insert or update removes a field in the default create or update
     * check; null allows it.
     */
    protected Boolean              insert;
    protected Boolean              update;
    protected Boolean              creatable;
    protected Boolean              updatable;
    protected Boolean              selectable;
    protected Boolean              aggregatable;
    protected Boolean              groupable;
    protected Boolean              sortable;
    protected Boolean              filterable;
    protected Boolean              queryable;
    protected Boolean              expandable;
    protected Boolean              joinable;
    protected Boolean              readOnly;
    protected Boolean              meta;
    /**
     * Written by both setDefaults and setDefault, so whichever runs last wins.
     */
    protected String               defaults;
    protected String               value;
    protected String               xDefaultExpr;
    protected String               xValueExpr;
    protected String               domain;
    protected String               format;
    protected String               validate;
    protected String               options;
    protected String               meaning;
    protected String               input;
    protected Map<String, Object>  inputParams;
    protected String               referenceTo;
    protected String               relationName;
    /**
     * fromRelation and fromField must both be non-empty for isRedundant to hold; either one alone
     * gives false.
     */
    protected String               fromRelation;
    protected String               fromField;
    /**
     * getSortOrder reports a null value here as MAXIMUM_SORT_ORDER.
     */
    protected Float                order;
    protected String               before;
    protected String               after;
    /**
     * Excluded from the domain copy, so a domain never turns this on.
     */
    protected boolean              override;
    protected MetaBean             encoder;
    protected MetaBean             decoder;
    protected Map<String, Object>  xattrs;
    protected boolean              titleDeclared;
    /**
     * When set on the other field in applyExtension, its column replaces an existing one. When set
     * on this field in checkAndApplyBaseOfWide, this column is kept over the wide one.
     */
    protected boolean              columnNameDeclared;
    /**
     * tryCopyTypeTo copies this to a narrow field only when that field has none yet.
     */
    protected MType                resolvedType;
    protected MetaOptionSet        optionSet;
    protected MApiPropertyBuilder  apiProperty;
    /**
     * filtered and its two expressions are held here already parsed as Expression objects, not as
     * text; this class only stores them.
     */
    protected boolean              filtered;
    protected Expression           filteredIfExpr;
    protected Expression           filteredValueExpr;

    /**
     * Copies the non-empty settings of the other field (the name included) to this one. A column only replaces
     * an existing one if it was declared.
     */
    public void applyExtension(MetaField other) {
        // column is listed so that the generic copy leaves it to the rule on the next line.
        copyProperties(other, this, true, "column");
        // An empty other column never changes this one. Example: this column is "uname" and the
        // other is "user_name". If the other declared its column name it wins; if not, "uname"
        // stays. When this column is empty, "user_name" is taken either way.
        if(!Strings.isEmpty(other.column) && (other.columnNameDeclared || Strings.isEmpty(column))) {
            column = other.column;
        }
    }

    /**
     * Fills the empty settings from the domain, but keeps the column settings, which a narrow entity takes from
     * its wide entity.
     */
    public void tryCopyFromDomain(MetaDomain domain) {
        // Besides the column settings, name, source, resource, readFromMetaInf, override, type,
        // length, precision and scale are skipped. The field therefore keeps its own name and type
        // settings, which checkAndApplyBaseOfWide can still fill from a wide field.
        copyProperties(domain, this, false, "name", "source", "resource", "readFromMetaInf", "override",
                "column", "columnNull", "columnDefault", "type", "length", "precision", "scale");
    }

    /**
     * Copies the type settings to the target field where the target has none.
     */
    public void tryCopyTypeTo(MetaField target) {
        // Strings count as empty when null or "" through Strings.isEmpty; the other settings count
        // as empty only when null. So a target length of 20 stays when this one is 50, while a
        // null target length takes 50.
        if(Strings.isEmpty(target.type)) {
            target.type = type;
        }
        if(Strings.isEmpty(target.dataType)) {
            target.dataType = dataType;
        }
        if(null == target.length) {
            target.length = length;
        }
        if(null == target.precision) {
            target.precision = precision;
        }
        if(null == target.scale) {
            target.scale = scale;
        }
        // Copied under the same rule, only into a target that has no resolved type yet.
        if(null == target.resolvedType) {
            target.resolvedType = resolvedType;
        }
    }

    /**
     * A field of a narrow entity shares the column of the wide field, so it takes the column, identity and type
     * settings the narrow definition leaves empty.
     */
    public void checkAndApplyBaseOfWide(MetaField wide) {
        // Checked before identity is overwritten below; checked afterwards, it could never fail. A
        // narrow identity field over a non-identity wide field throws, while a non-identity narrow
        // field over an identity wide field becomes identity.
        if(identity && !wide.isIdentity()) {
            throw new IllegalStateException("The narrow field '" + name + "' can't be identity, it is not identity at wide entity");
        }
        // A declared column name is kept. Otherwise the wide column is used, even if a column was
        // set here without being declared.
        if(!columnNameDeclared) {
            column = wide.getColumn();
        }
        // Overwritten unconditionally, so any increment value the narrow definition set is
        // replaced by the wide one.
        identity  = wide.isIdentity();
        increment = wide.isIncrement();
        // Runs last and fills only the type settings that are still empty, so narrow type settings
        // win over the wide ones.
        wide.tryCopyTypeTo(this);
    }

    public boolean isPersistent() {
        // Null counts as persistent; only an explicit false turns persistence off.
        return !Boolean.FALSE.equals(persist);
    }

    /**
     * A redundant field copies the value of a field of the target of a many-to-one relation.
     */
    public boolean isRedundant() {
        // Strings.isEmpty treats null and "" alike, so fromRelation "user" with fromField "" is
        // not redundant.
        return !Strings.isEmpty(fromRelation) && !Strings.isEmpty(fromField);
    }

    public boolean isDefaultCreatable(MetaEntity entity) {
        // Example: identity true with increment false is creatable, while identity with increment
        // is not. A non-persistent field is never creatable, whatever insert says.
        return isPersistent() && !Boolean.FALSE.equals(insert) && !(identity && increment);
    }

    public boolean isDefaultUpdatable(MetaEntity entity) {
        // Any identity field is excluded here, whatever increment says. A non-persistent field and
        // an explicit update of false are excluded too.
        return isPersistent() && !Boolean.FALSE.equals(update) && !identity;
    }

    @Override
    public float getSortOrder() {
        // Unboxes order when it is set; null falls back to the Ordered maximum.
        return null == order ? MAXIMUM_SORT_ORDER : order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Boolean getColumnNull() {
        return columnNull;
    }

    public void setColumnNull(Boolean columnNull) {
        this.columnNull = columnNull;
    }

    public String getColumnDefault() {
        return columnDefault;
    }

    public void setColumnDefault(String columnDefault) {
        this.columnDefault = columnDefault;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isForeign() {
        return foreign;
    }

    public void setForeign(boolean foreign) {
        this.foreign = foreign;
    }

    public Boolean getInternal() {
        return internal;
    }

    public boolean isInternal() {
        // Null reads as false here, while getInternal returns the raw value so callers can tell
        // unset from false.
        return Boolean.TRUE.equals(internal);
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public Boolean getLogical() {
        return logical;
    }

    public void setLogical(Boolean logical) {
        this.logical = logical;
    }

    public Boolean getPersist() {
        return persist;
    }

    public void setPersist(Boolean persist) {
        this.persist = persist;
    }

    public Boolean getInsert() {
        return insert;
    }

    public void setInsert(Boolean insert) {
        this.insert = insert;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Boolean getCreatable() {
        return creatable;
    }

    public void setCreatable(Boolean creatable) {
        this.creatable = creatable;
    }

    public Boolean getUpdatable() {
        return updatable;
    }

    public void setUpdatable(Boolean updatable) {
        this.updatable = updatable;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public Boolean getAggregatable() {
        return aggregatable;
    }

    public void setAggregatable(Boolean aggregatable) {
        this.aggregatable = aggregatable;
    }

    public Boolean getGroupable() {
        return groupable;
    }

    public void setGroupable(Boolean groupable) {
        this.groupable = groupable;
    }

    public Boolean getSortable() {
        return sortable;
    }

    public void setSortable(Boolean sortable) {
        this.sortable = sortable;
    }

    public Boolean getFilterable() {
        return filterable;
    }

    public void setFilterable(Boolean filterable) {
        this.filterable = filterable;
    }

    public Boolean getQueryable() {
        return queryable;
    }

    public void setQueryable(Boolean queryable) {
        this.queryable = queryable;
    }

    public Boolean getExpandable() {
        return expandable;
    }

    public void setExpandable(Boolean expandable) {
        this.expandable = expandable;
    }

    public Boolean getJoinable() {
        return joinable;
    }

    public void setJoinable(Boolean joinable) {
        this.joinable = joinable;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getMeta() {
        return meta;
    }

    public boolean isMeta() {
        // Like isInternal: null reads as false, while getMeta keeps the raw value.
        return Boolean.TRUE.equals(meta);
    }

    public void setMeta(Boolean meta) {
        this.meta = meta;
    }

    public String getDefaults() {
        return defaults;
    }

    public void setDefaults(String defaults) {
        this.defaults = defaults;
    }

    /**
     * The json key is 'default'.
     */
    public void setDefault(String defaults) {
        this.defaults = defaults;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getXDefaultExpr() {
        return xDefaultExpr;
    }

    public void setXDefaultExpr(String xDefaultExpr) {
        this.xDefaultExpr = xDefaultExpr;
    }

    public String getXValueExpr() {
        return xValueExpr;
    }

    public void setXValueExpr(String xValueExpr) {
        this.xValueExpr = xValueExpr;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, Object> inputParams) {
        this.inputParams = inputParams;
    }

    public String getReferenceTo() {
        return referenceTo;
    }

    public void setReferenceTo(String referenceTo) {
        this.referenceTo = referenceTo;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getFromRelation() {
        return fromRelation;
    }

    public void setFromRelation(String fromRelation) {
        this.fromRelation = fromRelation;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public Float getOrder() {
        return order;
    }

    public void setOrder(Float order) {
        this.order = order;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public MetaBean getEncoder() {
        return encoder;
    }

    public void setEncoder(MetaBean encoder) {
        this.encoder = encoder;
    }

    public MetaBean getDecoder() {
        return decoder;
    }

    public void setDecoder(MetaBean decoder) {
        this.decoder = decoder;
    }

    public Map<String, Object> getXattrs() {
        return xattrs;
    }

    public void setXattrs(Map<String, Object> xattrs) {
        this.xattrs = xattrs;
    }

    public boolean isTitleDeclared() {
        return titleDeclared;
    }

    public void setTitleDeclared(boolean titleDeclared) {
        this.titleDeclared = titleDeclared;
    }

    public boolean isColumnNameDeclared() {
        return columnNameDeclared;
    }

    public void setColumnNameDeclared(boolean columnNameDeclared) {
        this.columnNameDeclared = columnNameDeclared;
    }

    public MType getResolvedType() {
        return resolvedType;
    }

    public void setResolvedType(MType resolvedType) {
        this.resolvedType = resolvedType;
    }

    public MetaOptionSet getOptionSet() {
        return optionSet;
    }

    public void setOptionSet(MetaOptionSet optionSet) {
        this.optionSet = optionSet;
    }

    public MApiPropertyBuilder getApiProperty() {
        return apiProperty;
    }

    public void setApiProperty(MApiPropertyBuilder apiProperty) {
        this.apiProperty = apiProperty;
    }

    /**
     * A plain flag with no link to the two expressions; setting it does not check that they are
     * present.
     */
    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public Expression getFilteredIfExpr() {
        return filteredIfExpr;
    }

    public void setFilteredIfExpr(Expression filteredIfExpr) {
        this.filteredIfExpr = filteredIfExpr;
    }

    public Expression getFilteredValueExpr() {
        return filteredValueExpr;
    }

    public void setFilteredValueExpr(Expression filteredValueExpr) {
        this.filteredValueExpr = filteredValueExpr;
    }

}
