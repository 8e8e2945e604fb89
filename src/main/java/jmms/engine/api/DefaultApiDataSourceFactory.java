/*
 * Creates data sources through the injected manager from a MetaDataSource turned into a string
 * property map, with missing pool sizes and max wait filled from configured defaults. exec and
 * execWithResult build a throwaway data source, wrap it in a Db, run the callback and destroy the
 * data source even if the callback throws. createDataSource validates the settings first and
 * reports SQL failures as ApiDeployException. isChanged compares the same property maps, so
 * defaulted pool values and extra params both count toward a change.
 */
package jmms.engine.api;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import jmms.core.model.MetaDataSource;
import jmms.engine.config.DataSourceConfig;

import leap.core.annotation.Inject;
import leap.core.ds.DataSourceManager;
import leap.core.ds.DataSourceProps;
import leap.core.validation.BeanValidator;
import leap.db.Db;
import leap.db.DbFactory;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

public class DefaultApiDataSourceFactory implements ApiDataSourceFactory {

    private static final Log log = LogFactory.get(DefaultApiDataSourceFactory.class);

    @Inject
    protected BeanValidator beanValidator;

    @Inject
    protected DataSourceManager dataSourceManager;

    @Inject
    protected DataSourceConfig config;

    @Override
    public void exec(MetaDataSource props, Consumer<Db> func) throws SQLException {
        // Created outside the try: if creation fails there is nothing to destroy, and the
        // SQLException propagates.
        final DataSource ds = newDataSource(props);
        try {
            Db db = DbFactory.createInstance(ds);
            func.accept(db);
        } finally {
            destroyDataSource(ds);
        }
    }

    @Override
    public <T> T execWithResult(MetaDataSource props, Function<Db, T> func) throws SQLException {
        final DataSource ds = newDataSource(props);
        try {
            Db db = DbFactory.createInstance(ds);
            return func.apply(db);
        } finally {
            destroyDataSource(ds);
        }
    }

    @Override
    public DataSource createDataSource(MetaDataSource mds) throws ApiDeployException {
        beanValidator.validate(mds);
        try {
            return newDataSource(mds);
        } catch (SQLException e) {
            // Callers get an ApiDeployException that carries the SQL error's message and the error
            // itself as cause.
            throw new ApiDeployException(e.getMessage(), e);
        }
    }

    @Override
    public void destroyDataSource(DataSource ds) {
        // Null is ignored, and failures from the manager are logged, not thrown, so cleanup in the
        // finally blocks above cannot replace the callback's own exception.
        if(null != ds) {
            try {
                dataSourceManager.destroyDataSource(ds);
            } catch (Exception e) {
                log.error("Error destroying data source, {}", e.getMessage(), e);
            }
        }
    }

    protected DataSource newDataSource(MetaDataSource meta) throws SQLException {
        DataSourceProps props = new DataSourceProps.Builder(toMap(meta)).build();
        log.debug("DataSource url '{}', username: {}", props.getJdbcUrl(), props.getUsername());
        return dataSourceManager.createDataSource(props);
    }

    @Override
    public boolean isChanged(MetaDataSource o1, MetaDataSource o2) {
        Map<String, String> map1 = toMap(o1);
        Map<String, String> map2 = toMap(o2);

        // The eight fixed keys are always present, so a size difference comes only from params,
        // for example 9 keys against 8.
        if(map1.size() != map2.size()) {
            return true;
        }

        // Only the first map's keys are walked; with equal sizes, a param key renamed in the
        // second map shows up as a null v2.
        for(String key : map1.keySet()) {
            String v1 = map1.get(key);
            String v2 = map2.get(key);

            // Two nulls, for example neither side setting a password, count as equal.
            if(null == v1 && null == v2) {
                continue;
            }

            // Covers a null v1 against a set v2, and any two different strings.
            if(null == v1 || !v1.equals(v2)) {
                return true;
            }
        }

        return false;
    }

    protected Map<String, String> toMap(MetaDataSource mds) {
        // Writes the defaults back into the argument, so isChanged also fills defaults into both
        // objects it compares.
        if(null == mds.getMaxActive()) {
            mds.setMaxActive(config.getDefaultMaxActive());
        }
        if(null == mds.getMaxIdle()) {
            mds.setMaxIdle(config.getDefaultMaxIdle());
        }
        if(null == mds.getMinIdle()) {
            mds.setMinIdle(config.getDefaultMinIdle());
        }
        if(null == mds.getMaxWait()) {
            mds.setMaxWait(config.getDefaultMaxWait());
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("driverClassName", mds.getDriverClassName());
        map.put("jdbcUrl"        , mds.getJdbcUrl());
        map.put("username"       , mds.getUsername());
        map.put("password"       , mds.getPassword());
        // String.valueOf turns a value that is still null into the text "null", not into null.
        map.put("maxActive"      , String.valueOf(mds.getMaxActive()));
        map.put("maxIdle"        , String.valueOf(mds.getMaxIdle()));
        map.put("minIdle"        , String.valueOf(mds.getMinIdle()));
        map.put("maxWait"        , String.valueOf(mds.getMaxWait()));
        // putIfAbsent lets a param fill a fixed key only when that key's value is null: a password
        // param is used when password is unset, but a jdbcUrl param is ignored when jdbcUrl is
        // set.
        if(null != mds.getParams() && !mds.getParams().isEmpty()) {
            mds.getParams().forEach(map::putIfAbsent);
        }

        return map;
    }
}
