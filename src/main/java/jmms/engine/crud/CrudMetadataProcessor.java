/*
 * After API metadata has been built, sets the title, summary and description of each operation
 * whose route carries both a MetaEntity and an API extension with a non-empty "crud" attribute.
 * Operations with no route, no entity, no extension or an empty crud value are left as they are.
 * The texts come from the message source under keys built from the crud value, with the entity's
 * title or name as the argument.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaUtils;

import leap.core.annotation.Inject;
import leap.core.i18n.MessageSource;
import leap.lang.Strings;
import leap.web.api.meta.ApiMetadataBuilder;
import leap.web.api.meta.ApiMetadataContext;
import leap.web.api.meta.ApiMetadataProcessor;
import leap.web.api.meta.model.MApiExtension;
import leap.web.api.meta.model.MApiOperationBuilder;
import leap.web.route.Route;

/**
 * if api path has jmms crud extention, then add doc to api.
 *
 */
public class CrudMetadataProcessor implements ApiMetadataProcessor {

    @Inject
    private MessageSource ms;

    @Override
    public void postProcess(ApiMetadataContext context, ApiMetadataBuilder m) {

        m.getPaths().values().forEach(p->{

            for(MApiOperationBuilder op : p.getOperations()) {

                Route route = op.getRoute();

                if(null == route) {
                    continue;
                }

                // Both extensions must be present; operations on routes missing either one keep
                // their metadata.
                MetaEntity entity = route.getExtension(MetaEntity.class);
                MApiExtension extension = route.getExtension(MApiExtension.class);

                if(null == entity || null == extension) {
                    continue;
                }

                String crud = (String) extension.getAttribute("crud");

                if(Strings.isEmpty(crud)) {
                    continue;
                }

	        	doc(route, op, entity, crud);

            }

		});
    }

    protected void doc(Route route, MApiOperationBuilder op, MetaEntity entity, String crud) {
        // For crud "create" the key is jmms.crud.create.title; the title is always replaced, while
        // the summary and description go through the try setters.
        String title = ms.getMessage("jmms.crud." + crud + ".title", MetaUtils.getTitleOrName(entity));
        op.setTitle(title);
        op.trySetSummary(title);
        String desc  = ms.getMessage("jmms.crud." + crud + ".desc", MetaUtils.getTitleOrName(entity));
        op.trySetDescription(desc);
    }
}
