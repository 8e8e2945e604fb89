/*
 * Builds the per-field checks for an entity and decides whether an empty required field may pass.
 * The base constructor calls resolvePropertyValidations once; each writable field with API
 * metadata gets a validator built from its qualified name, required flag, type and the field
 * itself. Fields for which Validators returns null get no check. During validation the base
 * consults checkAllowEmptyRequiredProperty, which lets an empty required field through when the
 * field declares a default or a column default.
 */
package jmms.engine.validate;

import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.lang.Strings;
import leap.web.api.meta.model.MApiPropertyBuilder;

public class EntityValidator extends ModelValidatorBase<MetaEntity> {

    public EntityValidator(String name, boolean required, MetaApi api, MetaEntity entity, boolean partial, boolean checkReadOnly) {
        super(name, required, api, entity,partial, checkReadOnly);
    }

    @Override
    protected PropertyValidation[] resolvePropertyValidations(MetaApi api, MetaEntity model, String name) {

        List<PropertyValidation> list = new ArrayList<>();

        for (MetaField field : model.getFields().values()) {

            MApiPropertyBuilder a = field.getApiProperty();

            // Fields with no API property, or marked read-only, get no property check; read-only
            // values are handled by the base's read-only scan instead.
            if (null != a && !a.isReadOnly()) {

                String qname = qname(name, field.getName());

                Validator validator = Validators.of(api, qname,
                        a.isRequired(),
                        a.getType(),
                        field);

                if (null != validator) {
                    // Keyed by the API property name, which is the key the base looks up in the
                    // input map.
                    list.add(new PropertyValidation(a.getName(), validator));
                }
            }

        }

        return list.toArray(new PropertyValidation[0]);
    }

    @Override
    protected boolean checkAllowEmptyRequiredProperty(String name){

        //has defaults
        MetaField field = model.getField(name);
        if(Strings.isNotEmpty(field.getDefaults()) || Strings.isNotEmpty(field.getColumnDefault())){
            return true;
        }

        return false;
    }

}
