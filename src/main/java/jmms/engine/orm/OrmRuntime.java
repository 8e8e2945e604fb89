/*
 * Holds the result of one engine start: the API model, its ORM context and whether migration ran.
 * It also has a concurrent attribute map keyed by class name. One static instance serves as the
 * current runtime and is replaced by each engine start.
 */
package jmms.engine.orm;

import java.util.concurrent.ConcurrentHashMap;

import jmms.core.model.MetaApi;

import leap.lang.accessor.MapAttributeAccessor;
import leap.orm.OrmContext;

public class OrmRuntime extends MapAttributeAccessor {

	private static volatile OrmRuntime current;

	public static OrmRuntime current(){
		return current;
	}

	/**
	 * Reads the attribute stored under the type's fully qualified name; returns null while no
	 * runtime has been set.
	 */
	public static <T> T current(Class<T> type){
		if(null == current) {
			return null;
		}
		return (T)current.getAttribute(type.getName());
	}

	static void setCurrent(OrmRuntime runtime) {
		current = runtime;
	}

	/**
	 * The key is the attribute's runtime class, so a subclass instance is found by current(Class)
	 * only with its own class, not a supertype.
	 */
	public static void setCurrent(Object attribute) {
		current.setAttribute(attribute.getClass().getName(), attribute);
	}

	protected final MetaApi    	api;
	protected OrmContext 		context;
	protected boolean           migrated;

	OrmRuntime(MetaApi api) {
		super(new ConcurrentHashMap<>());
		this.api = api;
	}

	public MetaApi getApi() {
		return api;
	}

	public OrmContext getContext() {
		return context;
	}

	void setContext(OrmContext context) {
		this.context = context;
	}

	public boolean isMigrated() {
		return migrated;
	}

	void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

}
