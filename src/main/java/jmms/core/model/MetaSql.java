/*
 * Holds a SQL script text and its description. DaoModule turns both, together with the inherited
 * source, into a SqlCommand.
 */
package jmms.core.model;

public class MetaSql extends MetaObj {

    protected String script;
    protected String desc;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
