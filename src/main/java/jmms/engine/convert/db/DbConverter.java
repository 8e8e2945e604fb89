/*
 * Converts database tables into one set of meta entities.
 */
package jmms.engine.convert.db;

import jmms.core.model.MetaEntitySet;

import leap.db.model.DbTable;

public interface DbConverter {
	
	MetaEntitySet toEntitySet(DbTable[] tables);
	
}
