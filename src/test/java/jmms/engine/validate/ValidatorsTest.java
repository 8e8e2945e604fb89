/*
 * Checks how Validators.of picks a validator from a string parameter's rules. It gives a
 * SimpleValidator when required, max length and pattern are set, a RequiredValidator for required
 * alone, and null when no rule is set. Each validate call gets a fresh Validation so that errors
 * from one value do not carry into the next.
 */
package jmms.engine.validate;

import java.lang.reflect.Proxy;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaParameter;

import leap.core.validation.DefaultValidation;
import leap.core.validation.Validation;
import leap.core.validation.ValidationManager;
import leap.lang.Out;
import leap.lang.meta.MSimpleTypes;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ValidatorsTest {

    @Test
    public void validateByParameterRules() {
        MetaApi api = new MetaApi();
        MetaParameter p = param("code");
        p.setRequired(true);
        p.setMaxLength(3);
        p.setPattern("[a-z]+");

        Validator v = Validators.of(api, p);
        assertTrue(v instanceof SimpleValidator);

        Validation missing = validation();
        // A null value for a required parameter fails and leaves an error in the Validation.
        assertFalse(v.validate(missing, (Object) null, Out.empty()));
        assertFalse(missing.errors().isEmpty());

        // "abcd" is over the max length 3, "AB" fits the length but not [a-z]+, and "abc" passes
        // all three rules.
        assertFalse(v.validate(validation(), "abcd", Out.empty()));
        assertFalse(v.validate(validation(), "AB", Out.empty()));
        assertTrue(v.validate(validation(), "abc", Out.empty()));
    }

    @Test
    public void validatorByRequiredOnly() {
        MetaApi api = new MetaApi();
        assertNull(Validators.of(api, param("name")));

        MetaParameter p = param("name");
        p.setRequired(true);
        Validator v = Validators.of(api, p);
        assertTrue(v instanceof RequiredValidator);
        // An empty string counts as missing for a required parameter.
        assertFalse(v.validate(validation(), "", Out.empty()));
        assertTrue(v.validate(validation(), "x", Out.empty()));
    }

    private static MetaParameter param(String name) {
        MetaParameter p = new MetaParameter();
        p.setName(name);
        p.setResolvedType(MSimpleTypes.STRING);
        return p;
    }

    private static Validation validation() {
        // The proxy answers getErrorMessage with "invalid" and any other method with null, so
        // DefaultValidation can record errors without a real manager.
        ValidationManager manager = (ValidationManager) Proxy.newProxyInstance(ValidationManager.class.getClassLoader(),
                new Class<?>[]{ValidationManager.class}, (proxy, m, args) -> m.getName().equals("getErrorMessage") ? "invalid" : null);
        return new DefaultValidation(manager);
    }
}
