/*
 * Turns the MetaApi of an ApiContext into a created DynaApi, optionally reshaped by the
 * ApiProtocol object carried by the context's protocol. Api info, scopes and tags go into the
 * configurator and a metadata builder first, then meta models and ORM entities become API models,
 * then the restd config is built from the ORM context and api. When a protocol exists, it is
 * called at fixed points: after prepare, before configuration, after each model conversion, after
 * the restd conversion and after configuration. create() runs last, so every setting must be in
 * place before it.
 */
package jmms.engine.api;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaApiProtocol;
import jmms.engine.convert.meta.MetaConverter;
import jmms.engine.convert.restd.RestdConverter;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.orm.OrmContext;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.config.model.RestdConfig;
import leap.web.api.dyna.DynaApi;
import leap.web.api.dyna.DynaApiFactory;
import leap.web.api.meta.ApiMetadataBuilder;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.meta.model.MApiPermission;
import leap.web.api.meta.model.MApiTag;

/**
 * Builds a restd DynaApi the way Leap builds a configured one: the models and the restd config go
 * into the configurator, then create() runs Leap's config and metadata processors. The routes go
 * into the context's routes, not the app's.
 */
public class DefaultApiFactory implements ApiFactory {

    @Inject
    protected DynaApiFactory dynaApiFactory;

    @Inject
    protected RestdConverter restdConverter;

    @Inject
    protected MetaConverter  metaConverter;

    @Override
    public DynaApi createApi(ApiContext context) throws ApiDeployException {
        MetaApiProtocol mp       = context.getProtocol();
        // The protocol is null when the context has none, and every later protocol hook is guarded
        // on that.
        ApiProtocol     protocol = null == mp ? null : (ApiProtocol) mp.getProtocolObject();
        // With a protocol, whatever prepare returns is the api used for everything below,
        // including the name, base path and the MetaApi extension.
        MetaApi         api      = null == protocol ? context.getApi() : protocol.prepare(context, context.getApi());
        OrmContext      oc       = context.getOrmContext();

        // The protocol's base path wins over the api's own whenever a protocol is present.
        DynaApi dyna = dynaApiFactory.newDynaApi(api.getName(), null == mp ? api.getBasePath() : mp.getBasePath(), false);
        // Read by ArgumentSupport.
        dyna.setExtension(MetaApi.class, api);

        ApiConfigurator c = dyna.getConfigurator();
        c.setContainerRoutes(context.getRoutes());
        // An empty title or version is not set, so the configurator keeps what it already holds,
        // while summary and description are set even when null.
        if(!Strings.isEmpty(api.getTitle())) {
            c.setTitle(api.getTitle());
        }
        c.setSummary(api.getSummary());
        c.setDescription(api.getDescription());
        if(!Strings.isEmpty(api.getVersion())) {
            c.setVersion(api.getVersion());
        }
        c.setProtocols(api.getSchemes());
        // Each scope becomes a permission with the scope's name and description.
        api.getScopes().values().forEach(s -> c.setPermission(new MApiPermission(s.getName(), s.getDescription())));

        // The builder is handed to the configurator before the tags go in, so the protocol hooks
        // below receive this same builder.
        ApiMetadataBuilder md = new ApiMetadataBuilder();
        c.setMetadata(md);
        api.getTags().values().forEach(t -> md.addTag(new MApiTag(t.getName(), t.getTitle(), t.getSummary(), t.getDescription(), null)));

        // preConfigure runs before any model is added, so it sees only the api info, permissions
        // and tags.
        if(null != protocol) {
            protocol.preConfigure(context, c, md);
        }

        // The models are converted before the restd config, whose validators read them.
        api.getModels().values().forEach(m -> {
            MApiModelBuilder am = metaConverter.toApiModel(api, m);
            if(null != protocol) {
                protocol.postConvertModel(context, m, am);
            }
            c.addModel(am);
        });

        // Entities are only converted when an ORM context exists; the restd conversion below still
        // runs with a null one.
        if(null != oc) {
            api.getEntities().values().forEach(e -> {
                MApiModelBuilder am = metaConverter.toApiModel(api, oc, e);
                if(null != protocol) {
                    protocol.postConvertModel(context, e, am);
                }
                // Internal entities still go through conversion and the protocol hook but are not
                // exposed as api models.
                if(!e.isInternal()) {
                    c.addModel(am);
                }
            });
        }

        RestdConfig rc = restdConverter.toRestdConfig(oc, api);
        if(null != protocol) {
            protocol.postConvertRestd(context, rc);
        }
        c.setRestdConfig(rc);

        // postConfigure is the last point to change the configurator before create() applies it.
        if(null != protocol) {
            protocol.postConfigure(context, c, md);
        }

        dyna.create();
        return dyna;
    }

    @Override
    public void destroyApi(DynaApi api) {
        dynaApiFactory.destroyDynaApi(api);
    }
}
