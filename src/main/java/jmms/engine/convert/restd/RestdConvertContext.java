/*
 * Gives the model and operation builders the OrmContext of one conversion.
 */
package jmms.engine.convert.restd;

import leap.orm.OrmContext;

public interface RestdConvertContext {

    OrmContext getOrmContext();

}
