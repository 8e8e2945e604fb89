/*
 * Implements logical delete for CRUD models: list queries get the rule's filter SQL, and a single
 * delete becomes an update instead of a row removal. Both paths check the x-logical-delete control
 * parameter through isSkipLogicalDelete first.
 */
package jmms.engine.crud;

import jmms.core.model.MetaLogicalDelete;
import jmms.engine.ctrl.CtrlParamGetter;

import leap.core.annotation.Inject;
import leap.lang.jdbc.WhereBuilder;
import leap.web.api.mvc.params.DeleteOptions;
import leap.web.api.orm.DeleteOneResult;
import leap.web.exception.BadRequestException;

public class DefaultLogicalDeleteHandler implements LogicalDeleteHandler {

    private static final String SKIP_LOGICAL_DELETE_PARAM = "x-logical-delete";

    @Inject protected CtrlParamGetter ctrlParamGetter;

    @Override
    public void addQueryListWhere(LogicalDeleteContext context, WhereBuilder where) {
        if(isSkipLogicalDelete(context)){
            return;
        }

        where.and(context.getLogicalDelete().getFilterSQL());
    }

    @Override
    public DeleteOneResult handleDeleteOne(LogicalDeleteContext context, Object id, DeleteOptions options) {
        if(isSkipLogicalDelete(context)){
            // Returning null makes CrudModelInterceptor.handleDeleteOne return null as well.
            return null;
        }

        MetaLogicalDelete logicalDelete = context.getLogicalDelete();

        int affected;
        // A rule with delete SQL runs it with the id as its only argument; otherwise the rule's
        // field is set to 1 on the row with that id.
        if(null != logicalDelete.getDeleteSQL()) {
            affected = context.getDao().executeUpdate(logicalDelete.getDeleteSQL(), id);
        }else{
            affected = context.getDao()
                    .cmdUpdate(context.getEntityMapping())
                    .withId(id)
                    .set(logicalDelete.getField(), 1)
                    .execute();
        }

        return new DeleteOneResult(affected > 0);
    }

    /**
     * Any value of the parameter is rejected when the rule does not allow skipping. Only the value
     * 0 skips the rule, so a value of 1 with skipping allowed still applies it.
     */
    protected boolean isSkipLogicalDelete(LogicalDeleteContext context) {
        String value = ctrlParamGetter.getCtrlParam(SKIP_LOGICAL_DELETE_PARAM);

        if(null != value && !context.getLogicalDelete().isAllowSkip()) {
            throw new BadRequestException("Skip logical delete not allow");
        }

        return "0".equals(value);
    }

}
