/*
 * Base of the named meta objects: name, title, summary, description and a read-from-META-INF flag,
 * plus helpers that test for the reserved name 'none'.
 */
package jmms.core.model;

import leap.lang.NamedWithSetter;
import leap.lang.Strings;

public class MetaObjNamed extends MetaObj implements NamedWithSetter {

    public static final String NONE = "none";

    /**
     * A rule named 'none' is a disabled marker.
     */
    public static boolean isNone(MetaObjNamed obj) {
        // A null object is never 'none'.
        return null != obj && isNone(obj.getName());
    }

    /**
     * A format or domain value 'none' turns the lookup off.
     */
    public static boolean isNone(String name) {
        // Case-insensitive and null-tolerant: 'None' and 'NONE' match, and null gives false.
        return NONE.equalsIgnoreCase(name);
    }

    protected String  name;
    protected String  title;
    protected String  summary;
    protected String  description;
    protected boolean readFromMetaInf;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleOrName() {
        // Falls back to the name when the title is null or empty, e.g. name 'user' with title ''
        // gives 'user'.
        return Strings.isEmpty(title) ? name : title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReadFromMetaInf() {
        return readFromMetaInf;
    }

    public void setReadFromMetaInf(boolean readFromMetaInf) {
        this.readFromMetaInf = readFromMetaInf;
    }
}
