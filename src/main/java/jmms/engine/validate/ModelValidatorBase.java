/*
 * Validates a structured value, either a map or a bean turned into a map, against a model's API
 * metadata. The constructor works out the required names, the read-only names and the per-property
 * validators once. In partial mode the required list is empty. The property list comes from a
 * subclass hook that runs inside this constructor, before any subclass constructor body.
 * doValidate checks required properties, then read-only properties, then each present property,
 * stops at the first error and writes converted values back into the map.
 */
package jmms.engine.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaModelBase;
import jmms.engine.ctrl.CtrlParamGetter;

import leap.core.validation.Validation;
import leap.lang.Arrays2;
import leap.lang.Beans;
import leap.lang.Out;
import leap.lang.Strings;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.meta.model.MApiPropertyBuilder;

public abstract class ModelValidatorBase<T extends MetaModelBase> extends Validator {

    protected final CtrlParamGetter ctrlParamGetter;
    protected final T               model;
    protected final boolean         checkReadOnly;
    protected final String[]        requiredProperties;
    protected final String[]        readOnlyProperties;
    protected final PropertyValidation[] propertyValidations;

    protected ModelValidatorBase(String name, boolean required, MetaApi api, T model, boolean partial, boolean checkReadOnly) {
        super(name, required);
        // Taken from the validation context current at construction; it may be null, and then
        // read-only checks cannot be switched off.
        this.ctrlParamGetter = Validators.context().ctrlParamGetter;
        this.model = model;
        this.checkReadOnly = checkReadOnly;
        // With partial set, no property is treated as required, so inputs carrying only some
        // properties pass the required step.
        this.requiredProperties = partial ? Arrays2.EMPTY_STRING_ARRAY : resolveRequiredProperties(model);
        this.readOnlyProperties = resolveReadOnlyProperties(model);
        this.propertyValidations = resolvePropertyValidations(api, model, name);
    }

    @Override
    protected boolean validateRequired(Validation validation, String name, Object value) {
        // For the value as a whole, required only means non-null.
        return validation.stateNotNull(name, value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean doValidate(Validation validation, String name, Object value, Out<Object> out) {

        boolean isMap = value instanceof Map;

        Map map = isMap ? (Map) value : Beans.toMap(value);

        //Check for required properties.
        if (requiredProperties.length > 0) {
            for (String fieldName : requiredProperties) {
                // A property counts as missing when null or empty, unless the subclass allows it
                // to be empty. The first missing property adds one error and ends validation.
                if(Strings.isNullOrEmpty(map.get(fieldName)) && !checkAllowEmptyRequiredProperty(fieldName)){
                    validation.addError(qname(name, fieldName), "The property is required!");
                    return false;
                }
            }
        }

        //Check readOnly properties.
        if (checkReadOnly && readOnlyProperties.length > 0) {
            // A request can skip read-only checks by sending the control parameter
            // x-ignore-readonly with value "1"; any other value, or no getter, keeps them on.
            boolean ignoreReadonly = null == ctrlParamGetter ?
                    false : "1".equals(ctrlParamGetter.getCtrlParam("x-ignore-readonly"));

            if(!ignoreReadonly) {
                for (String fieldName : readOnlyProperties) {
                    Object v = map.get(fieldName);
                    // Only a non-empty value is rejected, so a read-only key sent as null or as an
                    // empty string passes.
                    if (!Strings.isNullOrEmpty(v)) {
                        validation.addError(qname(name, fieldName), "The property is read only");
                        return false;
                    }
                }
            }
        }

        //validate properties.
        Out<Object> propOut = isMap ? new Out<>() : Out.empty();
        for(PropertyValidation pv : propertyValidations) {
            Object prop = map.get(pv.name);
            // Absent or null properties are skipped, because required-ness was already settled
            // above.
            if(null != prop) {
                if(!pv.validator.validate(validation, prop, propOut)) {
                    return false;
                }
                if(propOut.isPresent()) {
                    // getAndReset clears the holder so the next property does not pick up this
                    // converted value.
                    map.put(pv.name, propOut.getAndReset());
                }
            }
        }

        return true;
    }

    protected abstract boolean checkAllowEmptyRequiredProperty(String name);

    protected String[] resolveRequiredProperties(T model) {

        // A set merges duplicate names, so the order of the resulting array is not defined.
        Set<String> set = new HashSet<>();

        MApiModelBuilder apiModel = model.getApiModel();
        if (null != apiModel) {
            apiModel.getProperties().values().forEach(p -> {
                if (isPropertyRequired(model, p)) {
                    set.add(p.getName());
                }
            });
        }
        return set.toArray(new String[0]);
    }

    protected String[] resolveReadOnlyProperties(T model) {

        Set<String> set = new HashSet<>();

        MApiModelBuilder apiModel = model.getApiModel();
        if (null != apiModel) {
            apiModel.getProperties().values().forEach(p -> {
                if (p.isReadOnly()) {
                    set.add(p.getName());
                }
            });
        }
        return set.toArray(new String[0]);
    }

    /**
     * Subclass hook; by default this takes the API required flag as it is.
     */
    protected boolean isPropertyRequired(T model, MApiPropertyBuilder p) {
        return p.isRequired();
    }

    protected abstract PropertyValidation[] resolvePropertyValidations(MetaApi api, T model, String name);

    /**
     * Pairs a map key, the API property name, with the validator applied to that key's value.
     */
    protected static final class PropertyValidation {
        final String name;
        final Validator validator;

        PropertyValidation(String name, Validator validator) {
            this.name = name;
            this.validator = validator;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
