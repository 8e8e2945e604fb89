/*
 * Reads a control parameter of the form "{Entity}/{id}" naming a top entity row, and stores the
 * entity and id on the context. List queries on other entities are then limited by the relation
 * that links them to that top entity. Resolution must run before addQueryListWhere, which reads
 * the stored top entity and does nothing while it is null.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;
import jmms.engine.ctrl.CtrlParamGetter;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.jdbc.WhereBuilder;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.exception.BadRequestException;

public class TopEntityHandler {

    public static final String TOP_ENTITY_ROW_PARAM = "x-top-entity-row";

    private static final Log log = LogFactory.get(TopEntityHandler.class);

    @Inject
    protected CtrlParamGetter ctrlParamGetter;

    /**
     * Returns false when the parameter is absent, names an unknown entity or one with a composite
     * id. It throws on a malformed value or an empty id.
     */
    public boolean resolveTopEntity(TopEntityContext context) {
        String v = ctrlParamGetter.getCtrlParam(TOP_ENTITY_ROW_PARAM);

        if(Strings.isEmpty(v)){
            return false;
        }

        // For example, "order/42" splits into name "order" and id "42"; no slash, or a slash in
        // first place, gives an index below 1 and a bad request.
        int index = v.indexOf('/');
        if(index <= 0){
            throw new BadRequestException(getBadParamMessage(v));
        }

        String topEntityName = v.substring(0, index);
        String topEntityId   = v.substring(index + 1);
        MetaEntity topEntity = context.getApi().getEntity(topEntityName);

        if(null == topEntity){
            log.debug("Top entity '{}' not found", topEntityName);
            return false;
        }

        // Checked before the empty id, so "unknown/" returns false instead of failing.
        if(topEntity.getIdentity().size() > 1){
            log.warn("Composite id not supported for top entity '{}'", topEntityName);
            return false;
        }

        if(Strings.isEmpty(topEntityId)){
            throw new BadRequestException("The top entity id at '" + v + "' must not be empty");
        }

        // The id stays a string; type conversion is left to the query parameter binding.
        context.setTopEntityInfo(topEntity, topEntityId);
        return true;
    }

    public void addQueryListWhere(CrudContextBase context, QueryOptions options, WhereBuilder where) {
        MetaEntity topEntity = context.getTopEntity();
        Object     topEntityId = context.getTopEntityId();

        if(null == topEntity){
            return;
        }

        MetaEntity queryEntity = context.getEntity();
        // Querying the top entity itself is not filtered by its own row.
        if(queryEntity.getName().equalsIgnoreCase(topEntity.getName())){
            return;
        }

        MetaRelation relation = queryEntity.getTopFilterRelation(topEntity.getName());

        if(null == relation){
            return;
        }

        // Only the first join field is used, which fits the single-column id required above.
        String filterFieldName = relation.getJoinFields().get(0).local;
        // If the client's filters already mention the field followed by a space, as in "customerId
        // eq 5", the automatic restriction is skipped.
        if(Strings.containsIgnoreCase(options.getFilters(), filterFieldName + " ")){
            return;
        }

        where.and("t." + filterFieldName + " = ?", topEntityId);
    }

    protected String getBadParamMessage(String v) {
        return "Invalid param '" + TOP_ENTITY_ROW_PARAM + "', must be {Entity}/{id}";
    }


}
