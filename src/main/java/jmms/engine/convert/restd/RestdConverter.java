/*
 * Contract for turning a MetaApi and a possibly null OrmContext into a RestdConfig.
 */
package jmms.engine.convert.restd;

import jmms.core.model.MetaApi;

import leap.orm.OrmContext;
import leap.web.api.config.model.RestdConfig;

public interface RestdConverter {

    RestdConfig toRestdConfig(OrmContext oc, MetaApi mapi);

}
