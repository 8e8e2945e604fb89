/*
 * Checks a single value against the constraints in a MetaObjValidated: string length, allowed
 * values and pattern, numeric bounds, array size, enums, and finally any resolved format. The
 * format is checked by a nested SimpleValidator that is never required. Each step adds one error
 * and returns false, so the first failing rule stops the chain. The numeric bounds and the joined
 * enum list are computed once in the constructor. The class also serves as an ORM field validator
 * by delegating to the same path.
 */
package jmms.engine.validate;

import java.math.BigDecimal;

import jmms.core.model.MetaObjValidated;

import leap.core.validation.Validation;
import leap.lang.Arrays2;
import leap.lang.Enumerable;
import leap.lang.Enumerables;
import leap.lang.Out;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.mapping.FieldMapping;
import leap.orm.validation.FieldValidator;
import leap.orm.value.EntityWrapper;

public class SimpleValidator extends Validator implements FieldValidator {

    private static final Log log = LogFactory.get(SimpleValidator.class);

    private final MetaObjValidated validated;
    private final SimpleValidator  formatValidator;

    private final BigDecimal maximum;
    private final BigDecimal minimum;

    private final String  stringEnums;

    public SimpleValidator(String name, MetaObjValidated validated) {
        this(name, validated.isRequired(), validated);
    }

    public SimpleValidator(String name, boolean required, MetaObjValidated validated) {
        super(name, required);

        this.validated = validated;
        // The nested format validator is never required, so presence is judged only by this
        // validator's own flag.
        this.formatValidator = null == validated.getResolvedFormat() ? null : new SimpleValidator(name, false, validated.getResolvedFormat());

        // Building from the text form keeps the written digits; if the bound is the double 0.1, it
        // becomes exactly 0.1 rather than its binary expansion.
        this.maximum = null == validated.getMaximum() ? null:new BigDecimal(validated.getMaximum().toString());
        this.minimum = null == validated.getMinimum() ? null:new BigDecimal(validated.getMinimum().toString());

        // Joined once here for the error message in validateEnums.
        this.stringEnums  = validated.hasEnumValidation() ? Strings.join(validated.getEnums(), ",") : null;
    }

    @Override
    public boolean validate(EntityWrapper entity, FieldMapping fm, Object value, Validation validation, int maxErrors) {
        // Entity, mapping and maxErrors are not used; the value goes through the same rules with
        // Out.empty() as the output holder.
        return validate(validation, value, Out.empty());
    }

    @Override
    protected boolean doValidate(Validation validation, String name, Object value, Out<Object> out) {

        if(!validateString(validation, name, value)){
            return false;
        }
        if(!validateNumber(validation, name, value)){
            return false;
        }
        if(!validateArray(validation, name, value)){
            return false;
        }

        if(!validateEnums(validation, name, value)){
            return false;
        }

        if(null != formatValidator){
            // The format validator's result is final, and it receives out, so it may supply a
            // converted value.
            return formatValidator.validate(validation, name, value, out);
        }

        return true;
    }

    protected boolean validateString(Validation validation, String name, Object value){
        if(validated.hasStringValidation()){
            // Length is measured on the text form, so the number 12345 with maxLength 4 fails (5 >
            // 4).
            String s = Converts.toString(value);

            if(null != validated.getMaxLength() && s.length() > validated.getMaxLength()){
                validation.addError(name, "The string's length must be <= " + validated.getMaxLength());
                return false;
            }

            if(null != validated.getMinLength() && s.length() < validated.getMinLength()){
                validation.addError(name, "The string's length must be >= " + validated.getMinLength());
                return false;
            }

            // Compared as text, so the Integer 3 matches an enum entry "3".
            if(null != validated.getEnums()) {
                if (!Arrays2.contains(validated.getEnums(), s)) {
                    validation.addError(name, "The value must be one of [" + Strings.join(validated.getEnums(), ',') + "]");
                    return false;
                }
            }

            if(null != validated.getCompiledPattern()){
                String val = value.toString();
                // Empty strings skip the pattern. matches() requires the whole string to match,
                // not just a part of it.
                if(!Strings.isEmpty(val) && !validated.getCompiledPattern().matcher(val).matches()){
                    log.debug("Value '{}' did not match pattern '{}' of '{}'",value, validated.getPattern(), name);
                    validation.addError(name, "The value did not matches the pattern!");
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean validateNumber(Validation validation, String name, Object value){
        if(validated.hasNumberValidation()){
            // BigDecimal comparison avoids overflow and rounding; for example, "7" against maximum
            // 5 gives compareTo 1 and fails.
            BigDecimal n = Converts.convert(value, BigDecimal.class);
            if(null != maximum && n.compareTo(maximum) > 0){
                validation.addError(name, "The number must <= " + validated.getMaximum());
                return false;
            }

            if(null != minimum && n.compareTo(minimum) < 0){
                validation.addError(name, "The number must >= " + validated.getMinimum());
                return false;
            }
        }
        return true;
    }

    protected boolean validateArray(Validation validation, String name, Object value){
        if(validated.hasArrayValidation()){
            // The value is wrapped as an Enumerable and only its size is checked here.
            return doValidateArray(validation, name, Enumerables.of(value));
        }
        return true;
    }

    protected boolean doValidateArray(Validation validation, String name, Enumerable e){
        int size = e.size();
        // Both bounds are inclusive: with minItems 2 and maxItems 3, sizes 2 and 3 pass while 1
        // and 4 fail.
        if(null != validated.getMinItems() && size < validated.getMinItems()){
            validation.addError(name, "The array's size must be >= " + validated.getMinItems());
            return false;
        }
        if(null != validated.getMaxItems() && size > validated.getMaxItems()){
            validation.addError(name, "The array's size must <= " + validated.getMaxItems());
            return false;
        }
        return true;
    }

    protected boolean validateEnums(Validation validation, String name, Object value){
        if(validated.hasEnumValidation()){
            String s = Converts.toString(value);
            // Uses the same text comparison as validateString, but runs whenever enum validation
            // is on, whatever the value's type.
            if(Arrays2.indexOf(validated.getEnums(), s) < 0){
                validation.addError(name, "The value must be one of [" + stringEnums + "]");
                return false;
            }
        }
        return true;
    }
}
