package jmms.engine.config;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.MetaDataSource;

import leap.core.meta.MSimpleParameter;
import leap.db.DbDriver;
import leap.lang.convert.Converts;

/**
 * A database type usable as "db.type" in the app config, backed by the jdbc driver definition of
 * a leap db platform.
 */
public class Dbms {

    protected final DbDriver driver;

    public Dbms(DbDriver driver) {
        this.driver = driver;
    }

    /**
     * The url parameters of the driver (e.g. host, port, database, username, password) build the
     * jdbc url, falling back to the driver's defaults; the other props are data source props, and
     * the given username and password stay when the driver takes none from its parameters.
     */
    public MetaDataSource createMetaDataSource(Map<String, Object> dbProps) {
        // Every url parameter of the driver gets an entry; a missing or null prop takes the
        // driver's default, which may itself be null.
        Map<String, Object> params = new LinkedHashMap<>();
        for(MSimpleParameter p : driver.getUrlParameters()) {
            Object v = dbProps.get(p.getName());
            params.put(p.getName(), null == v ? p.getDefaultValue() : v);
        }

        Map<String, Object> props = new LinkedHashMap<>(dbProps);
        // Url parameters go only into the jdbc url. For example, with host, port and maxActive
        // given, only maxActive stays a data source prop.
        props.keySet().removeAll(params.keySet());
        props.put("driverClassName", driver.getDriverClassName());
        props.put("jdbcUrl", driver.getUrl(params));
        String username = driver.getUsername(params);
        String password = driver.getPassword(params);
        if(null != username) {
            props.put("username", username);
        }
        if(null != password) {
            props.put("password", password);
        }

        // The remaining keys are bound by name to the MetaDataSource properties.
        return Converts.convert(props, MetaDataSource.class);
    }
}
