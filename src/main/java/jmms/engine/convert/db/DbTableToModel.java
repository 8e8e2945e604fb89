/*
 * Maps a table to an entity and each of its columns to a field. Names are derived through the
 * context's naming strategy, and column flags and sizes are copied across.
 */
package jmms.engine.convert.db;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

import leap.db.model.DbColumn;
import leap.db.model.DbTable;
import leap.lang.Strings;
import leap.orm.naming.NamingStrategy;

class DbTableToModel {
	
	static MetaEntity convert(DbConvertContext context, DbTable table) {
		
		NamingStrategy ns = context.getNamingStrategy();
		
		MetaEntity entity = new MetaEntity();
		
		// The table name is lowercased before naming. The title falls back to the entity name when
		// the table has no comment.
		entity.setName(ns.tableToEntityName(table.getName().toLowerCase()));
		entity.setTitle(Strings.firstNotEmpty(new String[]{table.getComment(), entity.getName()}));
		entity.setTable(table.getName());
		
		for(DbColumn column : table.getColumns()) {
			entity.addField(convert(context, table, column));
		}
		
		return entity;
	}
	
	static MetaField convert(DbConvertContext context, DbTable table, DbColumn column) {
		
		NamingStrategy ns = context.getNamingStrategy();
		
		MetaField field = new MetaField();
		
		field.setName(ns.columnToFieldName(column.getName().toLowerCase()));
		field.setTitle(Strings.firstNotEmpty(new String[]{column.getComment(),field.getName()}));
		field.setDescription(column.getComment());
		
		field.setIdentity(column.isPrimaryKey());
		field.setIncrement(column.isAutoIncrement());
		field.setUnique(column.isUnique());
		// Required is the inverse of column nullability, and nullability is also kept as
		// columnNull.
		field.setRequired(!column.isNullable());
		
		field.setColumn(column.getName());
		field.setType(column.getTypeName());
		// Negative sizes mean unknown and become null, so a length of -1 is left unset.
		field.setLength(column.getLength() >= 0 ? column.getLength() : null);
		field.setPrecision(column.getPrecision() >= 0 ? column.getPrecision() : null);
		field.setScale(column.getScale() >= 0 ? column.getScale() : null);
		field.setColumnNull(column.isNullable());
		field.setColumnDefault(column.getDefaultValue());
		
		return field;
	}
	
}
