package jmms.core.match;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

/**
 * A prototype bean that selects the fields a format or an input applies to.
 */
public interface FieldMatcher {

    /**
     * Returns true when the field of the entity is selected.
     */
    boolean match(MetaEntity entity, MetaField field);

}
