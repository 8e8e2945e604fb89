/*
 * A single message text held in value, with source and resource from MetaObj.
 */
package jmms.core.model;

public class MetaMessage extends MetaObj {

    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
