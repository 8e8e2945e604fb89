package jmms.engine.event;

import leap.lang.convert.StringParsable;

/**
 * The config of a "sql" entity event handler; an expression is taken as the sql.
 */
public class SqlEntityEventHandlerConfig implements StringParsable {

    protected String sql;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public void parseString(String s) {
        // The whole string becomes the sql as it is, with no trimming or check.
        this.sql = s;
    }
}
