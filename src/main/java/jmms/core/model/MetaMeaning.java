package jmms.core.model;

import java.util.Collection;

public class MetaMeaning extends MetaObjNamed {

    protected boolean  unique;
    protected String[] matches;

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Names of the fields that carry this meaning, in order of preference (case-insensitive).
     */
    public String[] getMatches() {
        return matches;
    }

    public void setMatches(String[] matches) {
        this.matches = matches;
    }

    /**
     * Returns the field named by the first match found, or null.
     */
    public MetaField match(Collection<MetaField> fields) {
        if(null == matches) {
            return null;
        }
        // The outer loop runs over names, so an earlier name wins wherever its field sits. For
        // example, matches [id, code] against fields [code, id] returns id.
        for(String name : matches) {
            for(MetaField field : fields) {
                if(name.equalsIgnoreCase(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }
}
