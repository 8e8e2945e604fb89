/*
 * Contract for building and tearing down the JDBC data sources an API is deployed with, for
 * running one-off work against a temporary Db, and for telling whether two data source settings
 * differ.
 */
package jmms.engine.api;

import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import jmms.core.model.MetaDataSource;

import leap.db.Db;

public interface ApiDataSourceFactory {

    void exec(MetaDataSource props, Consumer<Db> func) throws SQLException;

    <T> T execWithResult(MetaDataSource props, Function<Db, T> func) throws SQLException;

    DataSource createDataSource(MetaDataSource props) throws ApiDeployException;

    void destroyDataSource(DataSource ds);

    boolean isChanged(MetaDataSource dataSource1, MetaDataSource dataSource2);

}
