package jmms.core;

import jmms.core.model.MetaApi;

import leap.db.Db;
import leap.orm.OrmContext;
import leap.orm.dao.Dao;

/**
 * A deployed api. The latest deployed one is held globally as {@link #current()}.
 */
public abstract class Api {

    /**
     * Volatile, so any thread calling current() sees the latest assigned api without locking.
     */
    protected static volatile Api current;

    /**
     * Returns null when no api is deployed.
     */
    public static Api current() {
        return current;
    }

    public abstract MetaApi getMeta();

    public abstract Db getDb();

    /**
     * Returns null when the api has no data source.
     */
    public abstract OrmContext getOrmContext();

    /**
     * Returns null when the api has no data source.
     */
    public Dao getDao() {
        // No ORM context means no data source, so there is no dao either.
        OrmContext oc = getOrmContext();
        return null == oc ? null : oc.getDao();
    }
}
