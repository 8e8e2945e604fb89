/*
 * Gives plain models the same checks as entities. The base constructor calls
 * resolvePropertyValidations, which gives each writable property that has API metadata a validator
 * from Validators.of. Each validator is keyed by the property's API name.
 * checkAllowEmptyRequiredProperty lets an empty required property pass when the property has any
 * default.
 */
package jmms.engine.validate;

import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaProperty;

import leap.web.api.meta.model.MApiPropertyBuilder;

public class ModelValidator extends ModelValidatorBase<MetaModel> {

    public ModelValidator(String name, boolean required, MetaApi api, MetaModel model, boolean partial, boolean checkReadOnly) {
        super(name, required, api, model,partial, checkReadOnly);
    }

    @Override
    protected boolean checkAllowEmptyRequiredProperty(String name) {

        MetaProperty p = model.getProperty(name);
        // Only null counts as no default here, so even an empty-string default lets the property
        // be left empty.
        if(null != p.getDefaults()){
            return true;
        }

        return false;
    }

    @Override
    protected PropertyValidation[] resolvePropertyValidations(MetaApi api, MetaModel model, String name) {

        List<PropertyValidation> list = new ArrayList<>();

        model.getProperties().values().forEach(p -> {

            MApiPropertyBuilder a = p.getApiProperty();

            if (null != a && !a.isReadOnly()) {
                Validator validator = Validators.of(api, p, qname(name, p.getName()));
                if (null != validator) {
                    list.add(new PropertyValidation(a.getName(), validator));
                }
            }

        });

        return list.toArray(new PropertyValidation[0]);
    }
}
