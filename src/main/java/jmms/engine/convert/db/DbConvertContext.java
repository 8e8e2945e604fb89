/*
 * Supplies the naming strategy used when turning tables into entities.
 */
package jmms.engine.convert.db;

import leap.orm.naming.NamingStrategy;

public interface DbConvertContext {
	
	NamingStrategy getNamingStrategy();
	
}
