package jmms.engine.validate;

import leap.core.validation.Validation;
import leap.lang.Out;
import leap.lang.Strings;
import leap.web.action.Argument;
import leap.web.action.ArgumentValidator;

/**
 * Validates a named value: a null or empty value is only checked for required, any other value by
 * {@link #doValidate(Validation, String, Object, Out)}.
 */
public abstract class Validator implements ArgumentValidator {

    protected final String  name;
    protected final boolean required;

    protected Validator(String name, boolean required) {
        this.name = name;
        this.required = required;
    }

    @Override
    public boolean validate(Validation validation, Argument arg, Object value, Out<Object> out) {
        // The argument is not used; the validator's own name is reported.
        return validate(validation, value, out);
    }

    public boolean validate(Validation validation, Object value, Out<Object> out) {
        return validate(validation, name, value, out);
    }

    /**
     * Takes an explicit name so nested values can be reported under a qualified name.
     */
    public boolean validate(Validation validation, String name, Object value, Out<Object> out) {
        // A null or empty value never reaches doValidate.
        if (Strings.isNullOrEmpty(value)) {
            // An optional empty value passes.
            return required ? validateRequired(validation, name, value) : true;
        }
        return doValidate(validation, name, value, out);
    }

    protected boolean validateRequired(Validation validation, String name, Object value) {
        return validation.stateRequired(name, value);
    }

    protected abstract boolean doValidate(Validation validation, String name, Object value, Out<Object> out);

    /**
     * "parent.field", or the field alone if there is no parent.
     */
    protected static String qname(String parent, String field) {
        // qname("order", "id") gives "order.id"; qname(null, "id") gives "id".
        return Strings.isEmpty(parent) ? field : parent + "." + field;
    }
}
