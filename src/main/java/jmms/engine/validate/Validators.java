package jmms.engine.validate;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaObjValidated;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaProperty;
import jmms.engine.ctrl.CtrlParamGetter;

import leap.lang.meta.MType;

/**
 * Creates the validator of a parameter, property or field by its type; the partial flag and the
 * ctrl param getter are held per thread while the validators are built.
 */
public final class Validators {

    /**
     * Each thread keeps its own context, so builds on different threads don't share the partial
     * flag.
     */
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    public static Context context() {
        return CONTEXT.get();
    }

    public static void setPartial(boolean partial) {
        context().partial = partial;
    }

    /**
     * Resets the flag but keeps the thread's context object; call it after each build, or later
     * builds on this thread stay partial.
     */
    public static void removePartial() {
        context().partial = false;
    }

    public static void setCtrlParamGetter(CtrlParamGetter ctrlParamGetter) {
        context().ctrlParamGetter = ctrlParamGetter;
    }

    public static Validator of(MetaApi api, MetaParameter p) {
        return create(api, p.getName(), p.isRequired(), p.getResolvedType(), p);
    }

    public static Validator of(MetaApi api, MetaProperty p, String qname) {
        return create(api, qname, p.isRequired(), p.getResolvedType(), p);
    }

    public static Validator of(MetaApi api, String qname, boolean required, MType type, MetaField f) {
        return create(api, qname, required, type, f);
    }

    /**
     * An entity or model type gets its validator, a value with validation rules a
     * {@link SimpleValidator}, a required value a {@link RequiredValidator}; otherwise null.
     */
    private static Validator create(MetaApi api, String name, boolean required, MType type, MetaObjValidated v) {
        // An entity wins over a model of the same name; a complex type that is neither falls
        // through to the rule checks.
        if (null != type && type.isComplexTypeOrRef()) {
            // A type ref is looked up by the name it refers to.
            String typeName = type.isTypeRef() ? type.asTypeRef().getRefTypeName() : type.asComplexType().getName();

            MetaEntity entity = api.getEntity(typeName);
            if (null != entity) {
                // The partial flag is read now, so setPartial must come before of().
                return new EntityValidator(name, required, api, entity, context().partial, true);
            }

            MetaModel model = api.getModel(typeName);
            if (null != model) {
                return new ModelValidator(name, required, api, model, context().partial, true);
            }
        }

        if (null != v && (v.hasStringValidation() || v.hasNumberValidation() || v.hasArrayValidation() ||
                          v.hasEnumValidation() || null != v.getResolvedFormat())) {
            return new SimpleValidator(name, required, v);
        }

        // Null means there is nothing to validate; callers must allow a null validator.
        return required ? new RequiredValidator(name) : null;
    }

    public static final class Context {
        CtrlParamGetter ctrlParamGetter;
        boolean         partial;
    }

    private Validators() {

    }
}
