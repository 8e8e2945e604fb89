/*
 * Turns a MetaApi model into a RestdConfig for the REST framework. toRestdConfig copies the
 * API-wide flags and the include and exclude lists, builds one model per non-internal entity
 * through createRestdModel, and builds top-level operations for operations that have no entity
 * name. Each operation gets its API metadata from toApiOperation, which builds parameters,
 * responses and security requirements. Query parameters of entities are converted only so that
 * each MetaParameter holds its built parameter; their return value is dropped. Parameter
 * conversion sets static state on Validators before a validator is built and clears it afterwards,
 * so those calls must stay in that order.
 */
package jmms.engine.convert.restd;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaResponse;
import jmms.core.model.MetaSecurity;
import jmms.core.model.MetaUtils;
import jmms.core.parser.GensParser;
import jmms.engine.ctrl.CtrlParamGetter;
import jmms.engine.security.SecurityUtils;
import jmms.engine.validate.Validators;

import leap.core.annotation.Inject;
import leap.core.security.SimpleSecurity;
import leap.lang.http.HTTP;
import leap.orm.OrmContext;
import leap.web.action.ArgumentValidator;
import leap.web.api.config.model.RestdConfig;
import leap.lang.Strings;
import leap.web.api.meta.model.MApiOperationBuilder;
import leap.web.api.meta.model.MApiParameterBuilder;
import leap.web.api.meta.model.MApiResponseBuilder;
import leap.web.api.meta.model.MApiSecurityReq;

public class DefaultRestdConverter implements RestdConverter {

    /**
     * Handed to Validators while each parameter is converted, then reset to null once that
     * parameter's validator has been built.
     */
    @Inject
    protected CtrlParamGetter ctrlParamGetter;

    @Override
    public RestdConfig toRestdConfig(OrmContext oc, MetaApi mapi) {
        RestdConvertContextImpl context = new RestdConvertContextImpl(oc);

        RestdConfig rc = new RestdConfig();

        rc.setOrmContext(oc);
        rc.setReadonly(mapi.isReadOnly());
        // Automatic entity configuration is off, so the models are the ones added one by one in
        // the entity loop.
        rc.setAutoConfigureEntities(false);

        // A null OrmContext is allowed and marks the config as having no data source.
        if(null == oc) {
            rc.setNoDataSource(true);
        }

        rc.setAllowRemoteEntity(true);

        //Includes
        if(null != mapi.getIncludedEntities()) {
            for(String name : mapi.getIncludedEntities()) {
                rc.addIncludedModel(name);
            }
        }

        //Excludes
        if(null != mapi.getExcludedEntities()) {
            for(String name : mapi.getExcludedEntities()) {
                rc.addExcludedModel(name);
            }
        }

        //Entities
        for(MetaEntity me : mapi.getEntities().values()) {
            // Internal entities get no model and are also put on the excluded list.
            if(me.isInternal()) {
                rc.addExcludedModel(me.getName());
                continue;
            }

            //add model
            rc.addModel(createRestdModel(context, mapi, me));

            //add query params
            me.getQueries().values().forEach(query -> query.getParams().values().forEach(p -> toApiParameter(mapi, HTTP.Method.GET, p)));
        }

        // Operations bound to an entity are operations of its model; only those whose entity name
        // is null become top-level operations.
        mapi.getOperations().forEach(o -> {
            // Passing a null model makes createRestdOperation keep the operation's path unchanged.
            if(null == o.getEntityName()) {
                rc.addOperation(createRestdOperation(context, mapi, o, null));
            }
        });

        return rc;
    }

    /**
     * Builds the model for one entity, copies its operation switches from the entity's gens, and
     * adds its custom operations with paths relative to the model path.
     */
    protected RestdConfig.Model createRestdModel(RestdConvertContextImpl context, MetaApi mapi, MetaEntity me) {
        RestdConfig.Model rm = new RestdConfig.Model(me.getName());

        // The MetaEntity is stored under its class name so later stages, such as
        // CreateOperationEx, can read it back from the model.
        rm.setAttribute(MetaEntity.class.getName(), me);

        rm.setTitle(me.getTitle());
        rm.setPath(me.getPath());

        rm.setAnonymous(me.getAnonymous());

        GensParser.Gens gens = me.getGens();

        // With no gens none of the switches below are set, and the model keeps its own defaults.
        if(null != gens) {
            rm.setCreateOperationEnabled(gens.isCreateEnabled());
            rm.setUpdateOperationEnabled(gens.isUpdateEnabled());
            rm.setDeleteOperationEnabled(gens.isDeleteEnabled());

            rm.setFindOperationEnabled(gens.isFindEnabled());
            rm.setQueryOperationEnabled(gens.isQueryEnabled());
            rm.setCountOperationEnabled(gens.isCountEnabled());

            // Enabled under the same name "calc" that CalcOperation checks through
            // allowModelOperation.
            rm.setEnable("calc", gens.isCalcEnabled());

            // Every other generated name is switched on, with no way to switch one off here.
            for(String name : gens.getOthers()) {
                rm.setEnable(name, true);
            }
        }

        // Passing this model makes each custom operation's path relative to the model path.
        for(MetaOperation mo : me.getCustomOperations()) {
            rm.addOperation(createRestdOperation(context, mapi, mo, rm));
        }

        return rm;
    }

    /**
     * Copies the operation's source, script and arguments into a restd operation and adds the API
     * metadata built from the same MetaOperation.
     */
    protected RestdConfig.Operation createRestdOperation(RestdConvertContextImpl context, MetaApi mapi, MetaOperation mo, RestdConfig.Model model) {
        RestdConfig.Operation o = new RestdConfig.Operation();

        o.setSource(mo.getResource());
        // For a model path /users and an operation path /users/login, the operation path becomes
        // /login.
        o.setName(mo.getName());
        // The path of a model's operation is relative to the model's path.
        o.setPath(null == model ? mo.getPath() : Strings.removeStart(mo.getPath(), model.getPath()));
        o.setType(mo.getType());
        o.setScript(mo.getScript());
        o.setPrior(mo.isPrior());
        o.setScriptPath(mo.getScriptPath());
        o.putArguments(mo.getArguments());

        o.setMetaOperation(toApiOperation(mapi, mo));

        return o;
    }

    /**
     * Builds the API operation metadata, copying names and flags first, then adding parameters,
     * responses, security and tags.
     */
    protected MApiOperationBuilder toApiOperation(MetaApi mapi, MetaOperation mop) {
        MApiOperationBuilder op = new MApiOperationBuilder();

        // Keeps the MetaOperation on the builder under its class name, so later stages can reach
        // the source model.
        op.setAttribute(MetaOperation.class.getName(), mop);

        MetaUtils.copyNamed(mop, op);

        // Uses the title copied by copyNamed as the summary, through trySetSummary.
        op.trySetSummary(op.getTitle());

        op.setId(mop.getId());
        op.setName(mop.getName());
        op.setMethod(mop.getMethod());
        op.setAllowAnonymous(mop.isAnonymous());
        op.setDeprecated(mop.isDeprecated());

        if(null != mop.getConsumes()) {
            mop.getConsumes().forEach(op::addConsume);
        }

        if(null != mop.getProduces()) {
            mop.getProduces().forEach(op::addProduce);
        }

        // The operation's method is passed on so that PATCH parameters with complex types can be
        // marked partial.
        mop.getParameters().forEach(mp -> op.addParameter(toApiParameter(mapi, op.getMethod(), mp)));

        mop.getResponses().forEach(mr -> op.addResponse(toApiResponse(mr)));

        toApiSecurity(mapi, mop, op);

        if(null != mop.getTags()) {
            mop.getTags().forEach(op::addTag);
        }

        // Operations without tags are grouped under "Default", so each operation ends up with at
        // least one tag.
        if(op.getTags().isEmpty()) {
            op.addTag("Default");
        }

        return op;
    }

    /**
     * Picks security in this order: none for anonymous operations, then the operation's own
     * security, then the API's, and otherwise a rule that requires a logged-in user.
     */
    protected void toApiSecurity(MetaApi api, MetaOperation mop, MApiOperationBuilder op) {
        if(mop.isAnonymous()) {
            return;
        }

        MetaSecurity security = mop.getSecurity();

        if(null == security) {
            security = api.getSecurity();
        }

        if(null == security) {
            // The fallback requires a user, and adds a "user" requirement with no permissions.
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setUserRequired(true);
            op.setSecurities(new SimpleSecurity[]{sec.build()});
            op.addSecurityRequirement(new MApiSecurityReq("user"));
        }else {
            SimpleSecurity[] securities = SecurityUtils.toSimpleSecurities(security);
            // An empty array leaves the operation with no securities and no requirements.
            if(securities.length > 0) {
                for(SimpleSecurity ss : securities) {
                    // User comes first: a security requiring both user and client gives only a
                    // "user" requirement, and one requiring neither adds no requirement but is
                    // still kept in the securities array.
                    if(ss.isUserRequired()) {
                        op.addSecurityRequirement(new MApiSecurityReq("user", ss.getPermissions()));
                    }else if(ss.isClientRequired()) {
                        op.addSecurityRequirement(new MApiSecurityReq("client", ss.getPermissions()));
                    }
                }
                op.setSecurities(securities);
            }
        }
    }

    /**
     * Builds one API parameter from a MetaParameter, attaches the validator built from it, and
     * links the result back onto the MetaParameter.
     */
    protected MApiParameterBuilder toApiParameter(MetaApi mapi, HTTP.Method method, MetaParameter mp) {
        MApiParameterBuilder p = new MApiParameterBuilder();

        MetaUtils.copyNamed(mp, p);

        p.setRequired(mp.getRequired());
        p.setLocation(mp.getLocation());
        p.setFile(mp.isFile());
        p.setType(mp.getResolvedType());

        // Only a PATCH with a complex or reference type turns on partial validation, and the
        // parameter's extension is marked "partial" to match.
        if(HTTP.Method.PATCH.equals(method) && p.getType().isComplexTypeOrRef()) {
            Validators.setPartial(true);
            p.getOrCreateExtention().setAttribute("partial", true);
        }

        Validators.setCtrlParamGetter(ctrlParamGetter);

        // Validators.of reads the partial flag and the param getter set just above, so both must
        // be in place before this call.
        ArgumentValidator validator = Validators.of(mapi, mp);
        if(null != validator) {
            p.addValidator(validator);
        }

        // Both are cleared after each parameter, so the next conversion does not inherit the
        // partial flag or the getter.
        Validators.removePartial();
        Validators.setCtrlParamGetter(null);

        // The back-link stored here is the reason entity query parameters are converted even
        // though their result is dropped.
        mp.setApiParameter(p);

        return p;
    }

    protected MApiResponseBuilder toApiResponse(MetaResponse mr){
        MApiResponseBuilder r = new MApiResponseBuilder();
        MetaUtils.copyTitled(mr, r);

        r.setStatus(mr.getStatus());
        r.setType(mr.getResolvedType());
        r.setFile(mr.isFile());

        return r;
    }

    /**
     * Holds only the OrmContext; one instance is created per toRestdConfig call and passed through
     * the model and operation builders.
     */
    protected class RestdConvertContextImpl implements RestdConvertContext {

        private final OrmContext ormContext;

        public RestdConvertContextImpl(OrmContext ormContext) {
            this.ormContext = ormContext;
        }

        @Override
        public OrmContext getOrmContext() {
            return ormContext;
        }
    }
}
