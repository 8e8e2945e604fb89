/*
 * Attaches an EntityValidator to the model argument of restd create, update and replace
 * operations. Each hook reads the MetaApi stored as an extension of the current api and looks up
 * the MetaEntity by the model's entity name. The three hooks differ only in the last two boolean
 * flags they pass to the validator.
 */
package jmms.engine.support;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.engine.validate.EntityValidator;

import leap.web.action.ArgumentBuilder;
import leap.web.api.restd.RestdArgumentSupport;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;

/**
 * 处理对象类型的参数.
 */
public class ArgumentSupport implements RestdArgumentSupport {

    @Override
    public void processModelArgumentForCreate(RestdContext context, RestdModel model, ArgumentBuilder arg) {
        MetaApi  api = context.getApi().getExtension(MetaApi.class);
        MetaEntity en = api.getEntity(model.getEntityMapping().getEntityName());

        // When the api metadata has no entity of that name, the argument is left without a
        // validator.
        if(null != en) {
            arg.addValidator(new EntityValidator(arg.getName(), true, api, en, false, true));
        }
    }

    @Override
    public void processModelArgumentForUpdate(RestdContext context, RestdModel model, ArgumentBuilder arg) {
        MetaApi  api = context.getApi().getExtension(MetaApi.class);
        MetaEntity en = api.getEntity(model.getEntityMapping().getEntityName());

        if(null != en) {
            // Update passes true for the fifth flag, where create passes false; the other flags
            // match create.
            arg.addValidator(new EntityValidator(arg.getName(), true, api, en, true, true));
        }
    }

    @Override
    public void processModelArgumentForReplace(RestdContext context, RestdModel model, ArgumentBuilder arg) {
        MetaApi  api = context.getApi().getExtension(MetaApi.class);
        MetaEntity en = api.getEntity(model.getEntityMapping().getEntityName());

        if(null != en) {
            // Replace differs from update only in the last flag, false here.
            arg.addValidator(new EntityValidator(arg.getName(), true, api, en, true, false));
        }
    }
}
