package jmms.core.model;

import java.util.List;

import jmms.core.match.FieldMatch;
import jmms.core.match.FieldMatchable;

import leap.lang.Beans;

/**
 * Validation rules under a name, plus field matches; copy it before changing it, since the named
 * instance is shared.
 */
public class MetaFormat extends MetaObjValidated implements FieldMatchable {

    protected List<FieldMatch> matches;

    @Override
    public List<FieldMatch> getMatches() {
        return matches;
    }

    public void setMatches(List<FieldMatch> matches) {
        this.matches = matches;
    }

    /**
     * A copy that can be changed without touching this (shared, named) format.
     */
    public MetaFormat copyNew() {
        return Beans.copyNew(this);
    }
}
