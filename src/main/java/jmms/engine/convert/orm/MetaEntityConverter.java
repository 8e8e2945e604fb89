package jmms.engine.convert.orm;

import java.util.List;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.core.supports.FieldDecoder;
import jmms.core.supports.FieldEncoder;
import jmms.engine.convert.ExprConverter;
import jmms.engine.validate.SimpleValidator;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.db.model.DbColumnBuilder;
import leap.lang.Strings;
import leap.lang.expression.Expression;
import leap.lang.jdbc.JdbcTypes;
import leap.lang.meta.MSimpleType;
import leap.lang.meta.MType;
import leap.lang.meta.MTypes;
import leap.lang.path.Paths;
import leap.orm.OrmConfig;
import leap.orm.enums.RemoteType;
import leap.orm.generator.IdGenerator;
import leap.orm.mapping.EntityMappingBuilder;
import leap.orm.mapping.FieldMappingBuilder;
import leap.orm.mapping.RelationPropertyBuilder;
import leap.orm.mapping.RemoteSettings;
import leap.orm.mapping.UniqueKeyBuilder;
import leap.orm.serialize.FieldSerializer;

/**
 * Maps a {@link MetaEntity} to a leap entity mapping: the table, a column for each persistent
 * field, the id generator, unique keys and remote settings.
 */
public class MetaEntityConverter {

    @Inject
    protected BeanFactory   factory;
    @Inject
    protected ExprConverter exprConverter;
    @Inject
    protected IdGenerator   idGenerator;

    /**
     * Builds a new mapping from the entity alone; fields that are not persistent get no column.
     */
    public EntityMappingBuilder convert(OrmConvertContext context, MetaEntity entity, Class<?> entityClass) {
        EntityMappingBuilder em = new EntityMappingBuilder();

        em.setEntityName(entity.getName());
        em.setEntityClass(entityClass);
        em.setTableName(entity.getTable());
        em.setTableNameDeclared(entity.isTableNameDeclared());

        for(MetaField field : entity.getFields().values()) {
            if(!field.isPersistent()) {
                continue;
            }
            FieldMappingBuilder fm = new FieldMappingBuilder();
            fm.setFieldName(field.getName());
            fm.getColumn().setName(field.getColumn());
            configField(context, entity, field, fm);
            em.addFieldMapping(fm);
        }

        configEntity(context, entity, em);

        // Only a single id field gets an id generator; composite ids are left as mapped. Runs
        // after configField, whose default and insert values configId reads.
        List<FieldMappingBuilder> ids = em.getIdFieldMappings();
        if(ids.size() == 1) {
            configId(context, entity, em, ids.get(0));
        }

        return em;
    }

    /**
     * Merges the entity into the mapping of its class: fields not mapped by the class are added,
     * and the settings declared by the entity are applied to the mapped ones.
     */
    public void merge(OrmConvertContext context, MetaEntity entity, EntityMappingBuilder em) {
        em.setEntityName(entity.getName());
        // An undeclared table name keeps the class's one.
        if(entity.isTableNameDeclared()) {
            em.setTableName(entity.getTable());
            em.setTableNameDeclared(true);
        }

        for(MetaField field : entity.getFields().values()) {
            if(!field.isPersistent()) {
                continue;
            }
            FieldMappingBuilder fm = em.findFieldMappingByName(field.getName());
            if(null == fm) {
                fm = new FieldMappingBuilder();
                fm.setFieldName(field.getName());
                fm.getColumn().setName(field.getColumn());
                em.addFieldMapping(fm);
            }
            configField(context, entity, field, fm);
        }

        configEntity(context, entity, em);

        context.addEntityMerge(entity, em);
    }

    /**
     * A relation also mapped by the class is kept as it is.
     */
    public void mergeRelation(OrmConvertContext context, MetaEntity entity, EntityMappingBuilder em, MetaRelation relation) {
        if(null == em.getRelationMapping(relation.getName())) {
            em.addRelationMapping(MetaRelationToMapping.convert(context, entity, relation));
        }
    }

    protected void configEntity(OrmConvertContext context, MetaEntity entity, EntityMappingBuilder em) {
        entity.getKeys().forEach((name, fields) -> {
            // Keys are matched by name, and one already on the mapping is kept.
            if(null == em.getKey(name)) {
                UniqueKeyBuilder key = new UniqueKeyBuilder(name);
                for(String field : fields) {
                    key.addField(field);
                }
                em.addKey(key);
            }
        });

        // The relation properties let the queries expand the relations.
        for(MetaRelation relation : entity.getRelations().values()) {
            if(null == em.getRelationProperty(relation.getName())) {
                RelationPropertyBuilder rp = new RelationPropertyBuilder();
                rp.setName(relation.getName());
                rp.setRelationName(relation.getName());
                rp.setTargetEntityName(relation.getTargetEntity());
                rp.setJoinEntityName(relation.getJoinEntity());
                // Every type except many-to-one is many. A null optional counts as optional; only
                // an explicit false makes it required.
                rp.setMany(!relation.isManyToOne());
                rp.setOptional(!Boolean.FALSE.equals(relation.getOptional()));
                em.addRelationProperty(rp);
            }
        }

        // Remote and data source settings both set the remote settings; when both apply, the db
        // settings below replace the rest ones.
        if(entity.isRemote()) {
            RemoteSettings rs = new RemoteSettings();
            rs.setRemoteType(RemoteType.rest);
            rs.setEndpoint(entity.getServiceUrl());
            rs.setRelativePath(Paths.prefixWithoutSlash(entity.getServicePath()));
            em.setRemote(true);
            em.setRemoteSettings(rs);
        }

        // An entity of an extra data source is a remote db entity in any other context: leap's dao
        // runs it in the orm context registered under the data source's name.
        if(!Strings.isEmpty(entity.getDataSource()) && !entity.getDataSource().equalsIgnoreCase(context.getOrmContext().getName())) {
            RemoteSettings rs = new RemoteSettings();
            rs.setRemoteType(RemoteType.db);
            rs.setDataSource(entity.getDataSource());
            em.setRemote(true);
            em.setRemoteSettings(rs);
        }
    }

    protected void configField(OrmConvertContext context, MetaEntity entity, MetaField field, FieldMappingBuilder fm) {
        DbColumnBuilder c = fm.getColumn();

        if(field.isColumnNameDeclared()) {
            c.setName(field.getColumn());
            fm.setColumnNameDeclared(true);
        }

        //type
        MType type = field.getResolvedType();
        // A declared type name wins over the jdbc type of the resolved type.
        if(!Strings.isEmpty(field.getType())) {
            c.setTypeName(field.getType());
        }else if(null != type && type.isSimpleType()) {
            c.setTypeName(type.asSimpleType().getJdbcType().getName());
        }

        // A complex value (e.g. a model or an array) is stored serialized, json by default.
        if(null != type && !type.isSimpleType() && null == fm.getSerializer()) {
            OrmConfig config = context.getOrmContext().getConfig();
            OrmConfig.SerializeConfig sc = config.getSerializeConfig(config.getDefaultSerializer());
            c.trySetTypeCode(sc.getDefaultColumnType().getCode());
            c.trySetLength(sc.getDefaultColumnLength());
            fm.setSerializer(factory.getBean(FieldSerializer.class, config.getDefaultSerializer()));
        }

        // By here the column needs a type code from the type name or the serializer, or the
        // conversion fails.
        if(null == c.getTypeCode()) {
            throw new IllegalStateException("The type of field '" + field.getName() + "' must be specified at entity '" + entity.getName() + "'");
        }
        // The java type and data type are only derived when unset: the java type from the type
        // code, the data type from the resolved type or else the java type.
        if(null == fm.getJavaType()) {
            fm.setJavaType(JdbcTypes.forTypeCode(c.getTypeCode()).getDefaultReadType());
        }
        if(null == fm.getDataType()) {
            fm.setDataType(null != type ? type : MTypes.getMType(fm.getJavaType()));
        }

        //length, precision and scale, else the defaults of the type.
        if(null != field.getLength()) {
            fm.setMaxLength(field.getLength());
            c.setLength(field.getLength());
        }
        if(null != field.getPrecision()) {
            fm.setPrecision(field.getPrecision());
            c.setPrecision(field.getPrecision());
        }
        if(null != field.getScale()) {
            fm.setScale(field.getScale());
            c.setScale(field.getScale());
        }
        // Comes after the declared values, which the type's defaults must not replace.
        if(fm.getDataType().isSimpleType()) {
            MSimpleType st = fm.getDataType().asSimpleType();
            c.trySetLength(st.getDefaultLength());
            c.trySetPrecision(st.getDefaultPrecision());
            c.trySetScale(st.getDefaultScale());
        }

        //column
        if(field.isIdentity()) {
            c.setPrimaryKey(true);
        }else if(field.isUnique()) {
            c.setUnique(true);
        }
        // An explicit column null wins. Otherwise a required field is not nullable, e.g. required
        // with no column null gives false.
        Boolean nullable = null != field.getColumnNull() ? field.getColumnNull() : !field.isRequired();
        fm.setNullable(nullable);
        c.setNullable(nullable);
        if(!Strings.isEmpty(field.getColumnDefault())) {
            c.setDefaultValue(field.getColumnDefault());
        }

        //values
        if(null != field.getInsert()) {
            fm.setInsert(field.getInsert());
        }
        if(null != field.getUpdate()) {
            fm.setUpdate(field.getUpdate());
        }

        // The multi-tenant field: leap adds "column = value" to queries while the condition holds.
        if(field.isFiltered()) {
            fm.setFiltered(true);
            fm.setFilteredIf(field.getFilteredIfExpr());
            fm.setFilteredValue(field.getFilteredValueExpr());
            // Without a default or value of its own, the field is inserted with the filtered value.
            if(Strings.isEmpty(field.getDefaults()) && Strings.isEmpty(field.getValue())) {
                fm.setInsertValue(field.getFilteredValueExpr());
            }
        }

        Expression defaultValue = exprConverter.convertToExpr(entity, field, field.getDefaults(), false);
        if(null != defaultValue) {
            fm.setDefaultValueExpression(defaultValue);
        }

        // A value is forced on both insert and update.
        if(!Strings.isEmpty(field.getValue())) {
            fm.setInsertValue(exprConverter.convertToExpr(entity, field, field.getValue(), false));
            fm.setUpdateValue(exprConverter.convertToExpr(entity, field, field.getValue(), true));
        }

        // Validated by leap before the values are generated, so not for generated fields.
        boolean generated = field.isIdentity() || !Strings.isEmpty(field.getDefaults()) || !Strings.isEmpty(field.getValue());
        if(!generated && (field.hasStringValidation() || field.hasNumberValidation() || field.hasArrayValidation()
                || field.hasEnumValidation() || null != field.getResolvedFormat())) {
            fm.addValidator(new SimpleValidator(field.getName(), false, field));
        }

        //encoder & decoder
        FieldEncoder encoder = null == field.getEncoder() ? null : field.getEncoder().getResolvedBean();
        FieldDecoder decoder = null == field.getDecoder() ? null : field.getDecoder().getResolvedBean();
        // Wraps the serializer chosen above, if any, so it must stay after the serializer is set.
        if(null != encoder || null != decoder) {
            fm.setSerializer(new FieldEncodeDecodeSerializer(entity, field, fm.getSerializer(), encoder, decoder));
        }
    }

    /**
     * An increment id and a string id without a default or a value are generated by leap's
     * default id generator: auto increment for integers, uuid for strings.
     */
    protected void configId(OrmConvertContext context, MetaEntity entity, EntityMappingBuilder em, FieldMappingBuilder fm) {
        MetaField field = entity.getField(fm.getFieldName());

        boolean generated = null != fm.getDefaultValueExpression() || null != fm.getInsertValue();
        // An increment id always gets the generator, even with a default or a value. A string id
        // gets it only without them. Other ids get none.
        if(field.isIncrement() || (!generated && String.class.equals(fm.getJavaType()))) {
            fm.setIdGenerator(idGenerator);
            idGenerator.mapping(context.getOrmContext(), em, fm);
        }
    }
}
