/*
 * Field encoder that hashes a field value with the injected PasswordEncoder. It ignores the
 * entity, the field and the mapping.
 */
package jmms.engine.encoder;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldEncoder;

import leap.core.annotation.Inject;
import leap.core.security.crypto.PasswordEncoder;
import leap.orm.mapping.FieldMapping;

public class PasswordFieldEncoder implements FieldEncoder {

    @Inject
    protected PasswordEncoder encoder;

    @Override
    public Object encode(MetaEntity entity, MetaField field, FieldMapping fm, Object plain) {
        // The value's string form is what gets encoded. Null is returned unchanged, so an absent
        // value is never hashed.
        return null == plain ? null : encoder.encode(plain.toString());
    }
}
