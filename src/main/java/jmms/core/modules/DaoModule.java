/*
 * Gives scripts access to the api's Dao: an entity module by entity name, and queries or updates
 * by sql key. Each public call gets the Dao through dao(), which raises a script error via the
 * requiring module when the api has none. A key found in the supplied sql map is compiled into a
 * new SqlCommand on every call. Any other key is passed to the Dao as a named sql.
 */
package jmms.core.modules;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import jmms.core.Api;
import jmms.core.ScriptModule;
import jmms.core.model.MetaSql;

import leap.core.BeanFactory;
import leap.core.value.Record;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.EntityNotFoundException;
import leap.orm.query.Query;
import leap.orm.sql.DefaultSqlCommand;
import leap.orm.sql.SqlCommand;
import leap.orm.sql.SqlInfo;
import leap.orm.sql.SqlLanguage;

/**
 * The "dao" module of scripts. A sql key names a sql declared in the requiring script first,
 * then a sql of the api.
 */
public class DaoModule {

    private final BeanFactory         factory;
    private final ScriptModule        from;
    private final Api                 api;
    private final Map<String, MetaSql> sqls;

    public DaoModule(BeanFactory factory, ScriptModule from, Api api, Map<String, MetaSql> sqls) {
        this.factory = factory;
        this.from    = from;
        this.api     = api;
        this.sqls    = sqls;
    }

    public EntityModule entity(String entityName) throws ScriptException {
        Dao dao = dao();
        // A null mapping for an unknown name becomes an EntityNotFoundException that names the
        // entity.
        EntityMapping em = dao.getOrmContext().getMetadata().tryGetEntityMapping(entityName);
        if(null == em) {
            throw new EntityNotFoundException("Entity '" + entityName + "' not found!");
        }
        return new EntityModule(dao, em);
    }

    /**
     * Runs the query and returns its rows.
     */
    public List<Record> query(String sqlKey, Map<String, Object> params) throws ScriptException {
        Dao dao = dao();
        MetaSql sql = sqls.get(sqlKey);
        // The map entry wins. If "findAll" is in sqls, its script runs and the named-query lookup
        // is skipped for that key.
        Query<Record> query = null == sql ? dao.createNamedQuery(sqlKey) : dao.createQuery(command(sql));
        return query.params(params).list();
    }

    /**
     * Runs the update and returns the affected rows.
     */
    public int execute(String sqlKey, Map<String, Object> params) throws ScriptException {
        Dao dao = dao();
        MetaSql sql = sqls.get(sqlKey);
        // Same lookup order as query, but this returns the affected row count instead of records.
        return null == sql ? dao.executeNamedUpdate(sqlKey, params) : dao.executeUpdate(command(sql), params);
    }

    private SqlCommand command(MetaSql sql) {
        // Built anew for each query or execute, so changes to the MetaSql between calls take
        // effect. The SqlLanguage bean is also fetched on every call.
        SqlInfo info = new SqlInfo.Builder()
                .setSource(sql.getSource())
                .setLang(factory.getBean(SqlLanguage.class))
                .setContent(sql.getScript())
                .setDesc(sql.getDesc())
                .build();
        return new DefaultSqlCommand(info);
    }

    private Dao dao() throws ScriptException {
        Dao dao = api.getDao();
        if(null == dao) {
            from.throwScriptException("The api has no data source, can't use the dao");
        }
        return dao;
    }
}
