package jmms.engine.crud.query;

import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntityQuery;

import leap.web.api.orm.ModelQueryInterceptor;

/**
 * The factory for creating {@link ModelQueryInterceptor}
 */
public interface QueryProcessorFactory extends MetaBeanFactory<ModelQueryInterceptor, MetaEntityQuery, MetaBean> {}
