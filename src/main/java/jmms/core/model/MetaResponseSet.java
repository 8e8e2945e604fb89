/*
 * Groups MetaResponse items under one name; the item list stays null until set.
 */
package jmms.core.model;

import java.util.List;

/**
 * Reusable responses read from responses/*.js.
 */
public class MetaResponseSet extends MetaObjNamed {

    protected List<MetaResponse> items;

    public List<MetaResponse> getItems() {
        return items;
    }

    public void setItems(List<MetaResponse> items) {
        this.items = items;
    }
}
