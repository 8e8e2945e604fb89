/*
 * Factory type that builds a query interceptor for an entity query from that query's bean
 * metadata.
 */
package jmms.engine.crud.query;

import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntityQuery;

import leap.web.api.orm.ModelQueryInterceptor;

public interface QueryInterceptorFactory extends MetaBeanFactory<ModelQueryInterceptor, MetaEntityQuery, MetaBean> {
}
