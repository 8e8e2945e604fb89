package jmms.engine.func;

import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaOperation;

/**
 * Provide {@link ApiFunction}s.
 */
public interface ApiFunctionProvider extends MetaBeanFactory<ApiFunction, MetaOperation, MetaBean> {
}
