/*
 * Base for the REST operations generated on the relations of each entity model. For each model
 * carrying a MetaEntity, it walks the entity's relations and keeps those the subclass enables. It
 * finds the model of the relation's target entity and wraps both in a CrudRelation with the
 * parent's full path. It then hands that to the subclass, which registers the route. Shared
 * helpers build operation names and add the parent's join field as a required path argument.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.mapping.FieldMapping;
import leap.web.action.Argument;
import leap.web.action.ArgumentBuilder;
import leap.web.action.FuncActionBuilder;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.meta.model.MApiParameter;
import leap.web.api.meta.model.MApiParameterBuilder;
import leap.web.api.orm.ModelExecutorFactory;
import leap.web.api.restd.CrudOperation;
import leap.web.api.restd.CrudOperationBase;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;

public abstract class RelationCrudOperation extends CrudOperationBase implements CrudOperation {

    protected final Log log = LogFactory.get(getClass());

    /**
     * Used by subclasses to create relation query executors.
     */
    @Inject
    protected ModelExecutorFactory mef;

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());

        // Models not built from a MetaEntity get no relation operations.
        if (null == entity) {
            return;
        }

        for (MetaRelation relation : entity.getRelations().values()) {
            if (!isOperationEnabled(entity, relation)) {
                continue;
            }

            CrudRelation r = createContext(c, context, model, entity, relation);
            // A null means the target model could not be resolved; that relation is skipped and
            // the others still get their operations.
            if (null == r) {
                continue;
            }

            createCrudOperation(c, context, r);
        }
    }

    /**
     * For subclasses that only handle one-to-many; any other type stops configuration with an
     * exception naming the relation.
     */
    protected void ensureOneToMany(CrudRelation r) {
        if (!r.isOneToMany()) {
            throw new IllegalStateException(getClass().getSimpleName() + " not supports '" + r.me().getType() + "' relation '" + r.getName() + "'");
        }
    }

    /**
     * Parts in order: operation, target entity, "in", owning entity, relation name, combined by
     * Strings.lowerCamel.
     */
    protected String createOperationName(String operation, CrudRelation r) {
        return Strings.lowerCamel(operation, r.getInverseEntity().getName(), "in", r.getEntity().getName(), r.getName());
    }

    protected CrudRelation createContext(ApiConfigurator c, RestdContext context, RestdModel m, MetaEntity e, MetaRelation relation) {
        RestdModel inverseModel = resolveInverseModel(context, e, relation);

        if (null == inverseModel) {
            return null;
        }

        String modelPath = fullModelPath(c, m);

        return new CrudRelation(relation, m, e, inverseModel, modelPath);
    }

    /**
     * Picks the first model whose entity name matches the relation's target, ignoring case. It
     * logs an error and returns null if none matches.
     */
    protected RestdModel resolveInverseModel(RestdContext c, MetaEntity e, MetaRelation r) {

        RestdModel im = null;

        for (RestdModel m : c.getModels()) {
            MetaEntity ie = (MetaEntity) m.getAttribute(MetaEntity.class.getName());
            if (null != ie) {
                if (ie.getName().equalsIgnoreCase(r.getTargetEntity())) {
                    im = m;
                    break;
                }
            }
        }

        if (null == im) {
            log.error("Target model not found at relation '{}' of entity '{}'", r.getName(), e.getName());
        }

        return im;
    }

    /**
     * Binds the join field from the URL path with its Java type and marks it required. The
     * matching API parameter is attached for the metadata.
     */
    protected void addJoinFieldArgument(FuncActionBuilder action, CrudRelation r) {
        FieldMapping field = r.getJoinField();
        ArgumentBuilder argument = new ArgumentBuilder();
        argument.setName(field.getFieldName());
        argument.setLocation(Argument.Location.PATH_PARAM);
        argument.setType(field.getJavaType());
        argument.setRequired(true);
        argument.setExtension(newPathParameter(field));
        action.addArgument(argument);
    }

    private MApiParameterBuilder newPathParameter(FieldMapping field) {
        MApiParameterBuilder parameter = new MApiParameterBuilder();
        parameter.setName(field.getFieldName());
        parameter.setLocation(MApiParameter.Location.PATH);
        parameter.setRequired(true);
        parameter.setType(field.getDataType());
        return parameter;
    }

    protected abstract boolean isOperationEnabled(MetaEntity entity, MetaRelation relation);

    protected abstract void createCrudOperation(ApiConfigurator c, RestdContext context, CrudRelation r);

}
