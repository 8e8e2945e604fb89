/*
 * Holds the default pool sizes and wait for api data sources, read from properties under the
 * "jmms.datasource" prefix. Each value starts at Leap's PoolProperties default, so an unset
 * property keeps that default.
 */
package jmms.engine.config;

import leap.core.annotation.ConfigProperty;
import leap.core.annotation.Configurable;
import leap.db.cp.PoolProperties;

/**
 * The pool settings of the api data sources that leave them unset, e.g.
 * "jmms.datasource.defaultMaxActive".
 */
@Configurable(prefix = "jmms.datasource")
public class DataSourceConfig {

    /**
     * The fields are Integer, so a getter can return null only if configuration sets the value to
     * null.
     */
    @ConfigProperty
    protected Integer defaultMaxActive = PoolProperties.DEFAULT_MAX_ACTIVE;

    @ConfigProperty
    protected Integer defaultMaxIdle = PoolProperties.DEFAULT_MAX_IDLE;

    @ConfigProperty
    protected Integer defaultMinIdle = PoolProperties.DEFAULT_MIN_IDLE;

    @ConfigProperty
    protected Integer defaultMaxWait = PoolProperties.DEFAULT_MAX_WAIT;

    public Integer getDefaultMaxActive() {
        return defaultMaxActive;
    }

    public Integer getDefaultMaxIdle() {
        return defaultMaxIdle;
    }

    public Integer getDefaultMinIdle() {
        return defaultMinIdle;
    }

    public Integer getDefaultMaxWait() {
        return defaultMaxWait;
    }
}
