/*
 * A validator that only enforces presence: it is always required and accepts any value reaching
 * doValidate.
 */
package jmms.engine.validate;

import leap.core.validation.Validation;
import leap.lang.Out;

public class RequiredValidator extends Validator {

    public RequiredValidator(String name) {
        super(name, true);
    }

    @Override
    protected boolean doValidate(Validation validation, String name, Object value, Out<Object> out) {
        return true;
    }

}
