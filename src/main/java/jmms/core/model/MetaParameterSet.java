/*
 * A named group of parameters plus a list of class names, each held as given to its setter.
 */
package jmms.core.model;

import java.util.List;

/**
 * Reusable parameters read from params/*.js.
 */
public class MetaParameterSet extends MetaObjNamed {

    protected String[]            classNames;
    /**
     * Has no default list, so it stays null until setItems is called.
     */
    protected List<MetaParameter> items;

    public String[] getClassNames() {
        return classNames;
    }

    public void setClassNames(String[] classNames) {
        this.classNames = classNames;
    }

    public List<MetaParameter> getItems() {
        return items;
    }

    public void setItems(List<MetaParameter> items) {
        this.items = items;
    }
}
