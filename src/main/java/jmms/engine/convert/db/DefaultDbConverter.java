/*
 * Converts tables in two passes. The first turns every table into an entity and adds it to a
 * shared entity set; the second turns every foreign key into a relation on its table's entity. The
 * context wraps that set together with the injected naming strategy.
 */
package jmms.engine.convert.db;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntitySet;
import jmms.core.model.MetaRelation;

import leap.core.annotation.Inject;
import leap.db.model.DbForeignKey;
import leap.db.model.DbTable;
import leap.orm.naming.NamingStrategy;

public class DefaultDbConverter implements DbConverter {
	
	@Inject
	private NamingStrategy ns;
	
	@Override
	public MetaEntitySet toEntitySet(DbTable[] tables) {
		
		MetaEntitySet metaEntities = new MetaEntitySet();
		
		DbConvertContextImpl context = new DbConvertContextImpl(metaEntities);
		
		for(DbTable table : tables) {
			tableToEntity(context, table);
		}
		
		// Relations are built only after all entities exist, so a key can resolve its target
		// whatever the table order.
		for(DbTable table : tables) {
			
			for(DbForeignKey fk : table.getForeignKeys()) {
				fkToRelation(context, table, fk);
			}
			
		}
		
		return metaEntities;
	}
	
	protected void tableToEntity(DbConvertContextImpl context, DbTable table) {
		MetaEntity entity = DbTableToModel.convert(context, table);
		context.entities.add(entity);
	}
	
	protected void fkToRelation(DbConvertContextImpl context, DbTable table, DbForeignKey fk) {
		MetaEntity   entity   = context.entities.getByTable(table.getName());
		MetaRelation relation = DbForeignKeyToRelation.convert(context, table, fk);
		
		// A null relation means the target table was not in the input, so the key is dropped.
		if(null != relation) {
			entity.addRelation(relation);
		}
	}
	
	protected class DbConvertContextImpl implements DbConvertContext {
		
		final MetaEntitySet entities;
		
		public DbConvertContextImpl(MetaEntitySet entities) {
			this.entities = entities;
		}

		@Override
		public NamingStrategy getNamingStrategy() {
			return ns;
		}
		
	}
	
}
