/*
 * Builds a many-to-one relation from a foreign key and names it after the key. Its join fields
 * pair each local column's field with the referenced column's field. Both tables must already be
 * converted into entities in the context.
 */
package jmms.engine.convert.db;

import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;

import leap.db.model.DbColumn;
import leap.db.model.DbForeignKey;
import leap.db.model.DbForeignKeyColumn;
import leap.db.model.DbTable;

class DbForeignKeyToRelation {
	
	static MetaRelation convert(DefaultDbConverter.DbConvertContextImpl context, DbTable table, DbForeignKey fk) {
		
		MetaEntity entity       = context.entities.getByTable(table.getName());
		MetaEntity targetEntity = context.entities.getByTable(fk.getForeignTable().getName());
		
		// A key that points at a table outside the converted set yields no relation.
		if(null == targetEntity) {
			return null;
		}
		
		MetaRelation relation = new MetaRelation();
		
		relation.setName(fk.getName());
		relation.setTitle(relation.getName());
		relation.setType(MetaRelation.Type.MANY_TO_ONE);
		relation.setForeignKeyName(fk.getName());
		relation.setTargetEntity(targetEntity.getName());
		
		// The relation is optional as soon as any local key column is nullable, for example one
		// nullable column in a two-column key.
		boolean optional = false;
		
		for(DbForeignKeyColumn c : fk.getColumns()) {
			DbColumn col =table.findColumn(c.getLocalColumnName());
			
			if(col.isNullable()) {
				optional = true;
				break;
			}
		}
		
		relation.setOptional(optional);
		
		List<MetaRelation.JoinField> joinFields = new ArrayList<>();
		
		// Join fields follow the key's column order, and each column must map to a field on both
		// entities.
		for(int i=0;i<fk.getColumns().length;i++) {
			DbForeignKeyColumn fkc = fk.getColumns()[i];
			
			MetaField local  = entity.getFieldByColumn(fkc.getLocalColumnName());
			MetaField target = targetEntity.getFieldByColumn(fkc.getForeignColumnName());
			
			joinFields.add(new MetaRelation.JoinField(local.getName(), target.getName()));
		}
		
		relation.setJoinFields(joinFields);
		
		return relation;
	}
	
}
