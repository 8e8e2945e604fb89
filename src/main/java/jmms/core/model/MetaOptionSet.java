/*
 * A named, ordered list of options, each pairing a value of any type with a display title.
 */
package jmms.core.model;

import java.util.ArrayList;
import java.util.List;

public class MetaOptionSet extends MetaObjNamed {

    /**
     * Starts as an empty list and keeps items in the order they are added.
     */
    protected List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public static class Item {

        /**
         * Object rather than String, so an option's value can be a number, boolean or any other
         * type.
         */
        protected Object value;
        protected String title;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
