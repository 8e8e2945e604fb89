/*
 * Builds web API model builders from meta models and meta entities, and links each result back to
 * its source through setApiModel and setApiProperty. For an entity it starts from the complex type
 * made by convertToType. It then adds extension attributes for path, identity, security, defaults,
 * values, options and relations, and fills in validation. Next it appends one reference property
 * per non-internal relation. Finally it lets plugins adjust the model before the relation map is
 * attached. convertToType fills in unset field flags with defaults drawn from identity and
 * persistence.
 */
package jmms.engine.convert.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaFormat;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaObjValidated;
import jmms.core.model.MetaOptionSet;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaRowSecurityRule;
import jmms.core.model.MetaUtils;
import jmms.engine.Plugins;
import jmms.engine.api.ApiUtils;
import jmms.engine.convert.ExprConverter;

import leap.core.annotation.Inject;
import leap.lang.New;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.expression.Expression;
import leap.lang.expression.ValuedExpression;
import leap.lang.jdbc.JdbcTypes;
import leap.lang.meta.MCollectionType;
import leap.lang.meta.MComplexTypeBuilder;
import leap.lang.meta.MComplexTypeRef;
import leap.lang.meta.MPropertyBuilder;
import leap.lang.meta.MTypes;
import leap.lang.path.Paths;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.web.api.meta.model.MApiExtension;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.meta.model.MApiPropertyBuilder;
import leap.web.api.meta.model.MApiValidation;
import leap.web.api.meta.model.MApiValidationBuilder;

public class MetaConverter {
	
	@Inject
	private ExprConverter       exprConverter;
	@Inject
	private Plugins         	plugins;
	
	public MApiModelBuilder toApiModel(MetaApi api, MetaModel mm) {
		
		MApiModelBuilder m = new MApiModelBuilder();
		
		MetaUtils.copyNamed(mm, m);
		
		if(null != mm.getMappingClass()) {
			m.addJavaType(mm.getMappingClass());
		}
		
		mm.getProperties().values().forEach(mp -> {
			
			MApiPropertyBuilder p = new MApiPropertyBuilder();
			
			MetaUtils.copyNamed(mp, p);
			
			// Each property builder is also stored on its meta property, so later steps can reach
			// it from the model.
			mp.setApiProperty(p);
			
			p.setType(mp.getResolvedType());
			p.setFormat(mp.getFormat());
			p.setRequired(mp.getRequired());
			p.setReadOnly(mp.getReadOnly());
			p.setFile(mp.isFile());
			p.setBeanProperty(mp.getMappingProperty());
			p.setDefaultValue(mp.getDefaults());
			p.setEnumValues(mp.getEnums());
			
			// A read-only property is never reported as required.
			if(p.isReadOnly()) {
				p.setRequired(false);
			}
			
			MApiValidationBuilder v = new MApiValidationBuilder();
			
			p.setValidation(v);
			
			// Validation is copied from the property first and then from its resolved format, in
			// that order.
			ApiUtils.tryCopyValidation(mp, v);
			ApiUtils.tryCopyValidation(mp.getResolvedFormat(), v);
			
			m.addProperty(p);
		});
		
		mm.setApiModel(m);
		
		return m;
	}
	
	public MApiModelBuilder toApiModel(MetaApi api, OrmContext oc, MetaEntity e) {
		
		// Properties come from convertToType, so internal fields are left out and every remaining
		// property has a field of the same name.
		MApiModelBuilder m = new MApiModelBuilder(convertToType(e).build());
		
		m.setEntity(true);
		
		MApiExtension extension = new MApiExtension();
		m.setExtension(extension);
		
		// A directly called remote entity exposes its service URL joined with its service path.
		// Any other entity exposes its own path.
		if(e.isRemote() && e.isRemoteDirectly()) {
			extension.setAttribute("entity-path", Paths.suffixWithoutSlash(e.getServiceUrl()) + Paths.prefixWithSlash(e.getServicePath()));
		}else {
			extension.setAttribute("entity-path", e.getPath());	
		}
		
		// One enabled rule is enough to set the flag, so the loop stops at the first one.
		for(MetaRowSecurityRule metaRowSecurity : e.getRowSecurityRules().values()) {
			if(metaRowSecurity.isEnabled()) {
				extension.setAttribute("row-securities", New.hashMap("enabled", true));
				break;
			}
		}
		
		// The id attribute lists the identity field names, for example [id], or [orderId, lineNo]
		// for a composite key.
		extension.setAttribute("id", e.getIdentity().values().stream().map(f -> f.getName()).toArray(String[]::new));
		
		if(e.isRemote()) {
			extension.setAttribute("remote", true);
		}
		
		if(null != e.getXattrs() && !e.getXattrs().isEmpty()) {
			extension.setAttribute("attrs", e.getXattrs());
		}
		
		EntityMapping em = oc.getMetadata().getEntityMapping(e.getName());
		
		//add java type
		if(null != em.getEntityClass()) {
			m.addJavaType(em.getEntityClass());
		}
		
		for(MApiPropertyBuilder p : m.getProperties().values()) {
			
			MetaField f = e.getField(p.getName());
			
			f.setApiProperty(p);
			
			// Bean properties are linked only when the mapping has an entity class and a field
			// mapping for this field.
			if(null != em.getEntityClass()) {
			
				FieldMapping fm = em.tryGetFieldMapping(f.getName());
				
				if(null != fm) {
					p.setBeanProperty(fm.getBeanProperty());
				}
			}
			
			//readonly
			if(null != p.getCreatable() && !p.getCreatable() && null != p.getUpdatable() && !p.getUpdatable()) {
				// A property turns read-only only when it is explicitly neither creatable nor
				// updatable. The meta field is marked as well, so both sides agree.
				p.setReadOnly(true);
				
				//it must be readonly.
				f.setReadOnly(true);
			}
			
			if(p.isReadOnly()) {
				p.setRequired(false);
			}
			
			MApiExtension ex = new MApiExtension();
			p.setExtension(ex);
			
			//input
			if(!Strings.isEmpty(f.getInput())) {
				ex.setAttribute("input", f.getInput());
				if(null != f.getInputParams() && !f.getInputParams().isEmpty()) {
					ex.setAttribute("input-params", f.getInputParams());
				}
			}
			
			//meaning
			if(!Strings.isEmpty(f.getMeaning())) {
				ex.setAttribute("meaning", f.getMeaning());
			}
			
			//required
			if(f.isRequired()) {
				ex.setAttribute("required", true);
			}
			
			//default
			if(!Strings.isEmpty(f.getDefaults())) {
				
				// A default that falls through to a literal, such as 10, becomes the property's
				// default value. A variable or expression default is instead published unevaluated
				// as default-expr. has-default is set in both cases.
				Expression expr = exprConverter.convertToExpr(f.getDefaults());
				
				if(expr instanceof ValuedExpression) {
					p.setDefaultValue(exprConverter.extractValue(expr));
					
					if(!Strings.isEmpty(f.getXDefaultExpr())) {
						ex.setAttribute("default-expr", f.getXDefaultExpr());
					}
					
				}else {
					//The default value is variable or contains variable.
					ex.setAttribute("default-expr", f.getDefaults());
				}

				ex.setAttribute("has-default", true);
			}
			
			//value
			
			if(!Strings.isEmpty(f.getValue())) {
				
				// Unlike defaults, a literal value is published as its raw string, not as the
				// extracted value.
				Expression expr = exprConverter.convertToExpr(f.getValue());
				
				if(expr instanceof ValuedExpression) {
					ex.setAttribute("value", f.getValue());
					
					if(!Strings.isEmpty(f.getXValueExpr())) {
						ex.setAttribute("value-expr", f.getXValueExpr());
					}
				}else {
					ex.setAttribute("value-expr", f.getValue());
				}
			}
			
			// Validation may still be missing here, so one is created before the format and length
			// are applied.
			MApiValidationBuilder v = p.getValidation();
			
			if(null == v) {
				v = new MApiValidationBuilder();
				p.setValidation(v);
			}
			
			MetaFormat format = f.getResolvedFormat();
	        if (null != format) {
	        	p.setFormat(format.getName());
	            ApiUtils.tryCopyValidation(format, v);
	        }
			
			// The field length only fills a max length that is still unset, so a max length
			// supplied earlier, for example by the format, is kept.
			if(null != f.getLength() && null == v.getMaxLength()) {
				v.setMaxLength(f.getLength());
			}
			
			MetaOptionSet os = f.getOptionSet();
			
			if(null != os) {
				ex.setAttribute("options", os.getName());
				
				// Enum values come from the option set only when none are present yet. Each item
				// value is turned into a string.
				if(null == v.getEnumValues() || v.getEnumValues().length == 0) {
					List<String> values = new ArrayList<>();
					os.getItems().forEach(o -> values.add(o.getValue().toString()));
					v.setEnumValues(values.toArray(new String[0]));
				}
			}
			
			//attrs
			if(null != f.getXattrs() && !f.getXattrs().isEmpty()) {
				ex.setAttribute("attrs", f.getXattrs());
			}
		}
		
		Map<String, Object> relations = new HashMap<>();
		
		// Each non-internal relation becomes a reference property. It is a collection of the
		// target type for one-to-many and many-to-many, and a single reference otherwise.
		for(MetaRelation r : e.getRelations().values()) {
			
			if(r.isInternal()) {
				continue;
			}
			
			MApiPropertyBuilder p = new MApiPropertyBuilder();

			p.setReference(true);
			
			p.setName(r.getName());
			p.setTitle(r.getTitle());
			p.setExpandable(r.getExpandable());
			
			if(r.isOneToMany() || r.isManyToMany()) {
				p.setType(new MCollectionType(new MComplexTypeRef(r.getTargetEntity())));
			}else {
				p.setType(new MComplexTypeRef(r.getTargetEntity()));
			}
			
			p.setRequired(false);
			
			MApiExtension ex = new MApiExtension();
			p.setExtension(ex);
			
			ex.setAttribute("relation", true);
			// relation-required is true only when optional is explicitly false. An unset optional
			// counts as not required.
			ex.setAttribute("relation-required", null != r.getOptional() ? !r.getOptional() : false);
			ex.setAttribute("relation-type", r.getType().getValue());
			ex.setAttribute("target-entity", r.getTargetEntity());
			
			if(r.getType() == MetaRelation.Type.MANY_TO_MANY && !Strings.isEmpty(r.getJoinEntity())) {
				ex.setAttribute("join-entity", r.getJoinEntity());
			}
			
			// For one-to-many, the join fields are read from the inverse relation on the target
			// entity, and both must exist in the API. Other relations use their own join fields
			// when they have any.
			if(r.isOneToMany()) {
				MetaEntity te = api.getEntity(r.getTargetEntity());
				MetaRelation ir = te.getRelation(r.getInverseRelationName());
				ex.setAttribute("join-fields", ir.getJoinFields().stream().map((jf) -> jf.local).toArray(String[]::new));
				
			}else if(!Objects2.isEmpty(r.getJoinFields())) {
				ex.setAttribute("join-fields", r.getJoinFields().stream().map((jf) -> jf.local).toArray(String[]::new));
			}
			
			if(r.isEmbedded()) {
				ex.setAttribute("embedded", true);
				ex.setAttribute("embedded-field", r.getEmbeddedFileName());
			}
			
			if(null != r.getXattrs() && !r.getXattrs().isEmpty()) {
				ex.setAttribute("attrs", r.getXattrs());
			}
			
			m.addProperty(p);
			relations.put(p.getName(), p);
		}
		
		// Plugins run after all properties are added but before the relations attribute is set on
		// the model extension.
		plugins.postConvertApiModel(oc, api, e, m);
		
		if(!relations.isEmpty()) {
			extension.setAttribute("relations", relations);
		}
		
		e.setApiModel(m);
		
		return m;
	}

	/**
	 * Builds a standalone validation from any validated meta object.
	 */
	public static MApiValidation toValidation(MetaObjValidated validated) {
		MApiValidationBuilder b = new MApiValidationBuilder();
		ApiUtils.tryCopyValidation(validated, b);
		return b.build();
	}
	
	/**
	 * Fills in each non-internal field's flags, using explicit settings when present and defaults
	 * otherwise. Creatable and updatable come from the field's default rules, selectable from
	 * persistence, and sortable and filterable from identity. Required is set only when true. An
	 * unresolved type falls back to the default read type for the field's JDBC type name.
	 */
	public static MComplexTypeBuilder convertToType(MetaEntity e) {
		MComplexTypeBuilder ct = new MComplexTypeBuilder();
		
		ct.setName(e.getName());
		ct.setTitle(e.getTitle());
		ct.setSummary(e.getSummary());
		ct.setDescription(e.getDescription());
		
		for(MetaField f : e.getFields().values()) {
			if(f.isInternal()) {
				continue;
			}
			
			MPropertyBuilder p = new MPropertyBuilder();
			
			p.setIdentity(f.isIdentity());
			p.setUnique(f.isUnique());
			p.setName(f.getName());
			if(f.isRequired()) {
				p.setRequired(f.isRequired());
			}
			
			if(null != f.getResolvedType()) {
				p.setType(f.getResolvedType());
			}else {
				p.setType(MTypes.getMType(JdbcTypes.forTypeName(f.getType()).getDefaultReadType()));
			}
			p.setTitle(f.getTitle());
			p.setSummary(f.getSummary());
			p.setDescription(f.getDescription());
			
			if(null != f.getCreatable()) {
				p.setCreatable(f.getCreatable());
			}else {
				p.setCreatable(f.isDefaultCreatable(e));
			}
			
			if(null != f.getUpdatable()) {
				p.setUpdatable(f.getUpdatable());
			}else {
				p.setUpdatable(f.isDefaultUpdatable(e));
			}
			
			if(null != f.getSelectable()) {
				p.setSelectable(f.getSelectable());
			}else {
				p.setSelectable(f.isPersistent());
			}
			
			p.setAggregatable(f.getAggregatable());
			p.setGroupable(f.getGroupable());
			if(null != f.getSortable()) {
				p.setSortable(f.getSortable());
			}else {
				// A plain field with no sortable setting is therefore not sortable, while an
				// identity field is.
				p.setSortable(f.isIdentity());
			}
			
			if(null != f.getFilterable()) {
				p.setFilterable(f.getFilterable());
			}else {
				p.setFilterable(f.isIdentity());
			}
			
			ct.addProperty(p);
		}
		
		return ct;
	}
}
