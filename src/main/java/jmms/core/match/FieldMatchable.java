package jmms.core.match;

import java.util.List;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

public interface FieldMatchable {

    /**
     * May be null.
     */
    List<FieldMatch> getMatches();

    /**
     * True when any of the matches selects the field.
     */
    default boolean match(MetaEntity entity, MetaField field) {
        // Null or empty matches select no field, and the first selecting match ends the search.
        if(null != getMatches()) {
            for(FieldMatch m : getMatches()) {
                if(m.match(entity, field)) {
                    return true;
                }
            }
        }
        return false;
    }
}
