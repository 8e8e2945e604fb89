/*
 * Hands out DAO and entity modules bound to the current Api, both to scripts, through tryRequire
 * and the prefixed require, and to Java callers, by entity name or class. Each call builds a fresh
 * DaoModule, but it reuses a SQL map parsed once from the requiring module's script and cached by
 * filename until reload clears it. Java callers go through the engine's main module, so they use
 * the main script's SQL definitions.
 */
package jmms.engine.js.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import jmms.core.Api;
import jmms.core.Entities;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaSql;
import jmms.core.modules.DaoModule;
import jmms.core.modules.EntityModule;
import jmms.core.parser.SqlsParser;
import jmms.engine.js.JsEngine;
import jmms.engine.js.JsModule;
import jmms.engine.js.JsModuleProvider;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.EntityNotFoundException;

public class EntityModuleProvider implements JsModuleProvider, Entities {

    private Map<String, ModuleInfo> cache = new ConcurrentHashMap<>();

    @Inject
    private BeanFactory factory;

    @Inject
    private JsEngine engine;

    @Override
    public void reload() {
        cache.clear();
    }

	/**
	 * An unknown entity name fails with EntityNotFoundException before any DAO is built; a missing
	 * Api gives IllegalStateException, and so does any ScriptException raised on the way.
	 */
	public EntityModule require(String name) throws EntityNotFoundException {
		try {

			Api api = Api.current();
			if(null == api) {
				throw new IllegalStateException("Can't require entity module '" + name + "', no api deployed!");
			}

			MetaEntity entity = api.getMeta().getEntity(name);
			if(null == entity) {
				throw new EntityNotFoundException("Entity '" + name + "' not found!");
			}

			return dao(engine.getMainModule(), api).entity(name);
		} catch (ScriptException e) {
			throw new IllegalStateException("Error require entity module by name '" + name + "', " + e.getMessage(), e);
		}
	}

	/**
	 * Maps the class to its ORM entity mapping and uses the mapping's entity name, which need not
	 * match the class name.
	 */
	public EntityModule require(Class<?> c) throws EntityNotFoundException {
		try {

			Api api = Api.current();
			if(null == api) {
				throw new IllegalStateException("Can't require entity module '" + c.getName() + "', no api deployed!");
			}

			EntityMapping em = api.getOrmContext().getMetadata().tryGetEntityMapping(c);
			if(null == em) {
				throw new EntityNotFoundException("Entity '" + c.getName() + "' not found!");
			}

			return dao(engine.getMainModule(), api).entity(em.getEntityName());
		} catch (ScriptException e) {
			throw new IllegalStateException("Error require entity module by class '" + c.getName() + "', " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null rather than failing when no Api is deployed, or when the name is neither 'dao'
	 * (in any case) nor a known entity; an entity module is keyed by the metadata's own entity
	 * name.
	 */
	@Override
	public Object tryRequire(JsModule from, String module) throws ScriptException {

		Api api = Api.current();
		if(null == api) {
			return null;
		}

		if("dao".equalsIgnoreCase(module)) {
			return dao(from, api);
		}

        MetaEntity entity = api.getMeta().getEntity(module);
        if(null == entity) {
            return null;
        }

		return dao(from, api).entity(entity.getName());
	}

	@Override
	public Object require(JsModule from, String prefix, String name) throws ScriptException {

		Api api = Api.current();
		if(null == api) {
			throw from.createScriptException("Api not deployed, can't require entities module '" + name + "'");
        }

		return dao(from, api).entity(name);
	}

    protected DaoModule dao(JsModule from, Api api) {
        return new DaoModule(factory, from, api, info(from).sqls);
    }

    /**
     * Keyed by filename, so modules that share a filename share one parsed SQL map.
     */
    protected ModuleInfo info(JsModule from) {
        String key = from.getFilename();

        ModuleInfo info = cache.get(key);

        if(null == info) {
            info = new ModuleInfo();
            info.sqls = SqlsParser.parse(from.getScript());
            cache.put(key, info);
        }

        return info;
    }

    private final static class ModuleInfo {
        private Map<String, MetaSql> sqls;
    }
}
