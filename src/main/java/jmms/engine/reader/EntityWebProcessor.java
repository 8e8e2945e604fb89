/*
 * Post-processes an entity's queries. It normalizes each query's path, resolves its parameter
 * types and locations, resolves its processor bean through QueryProcessorFactory, and stores the
 * final interceptor chain on the query.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.List;

import jmms.core.Types;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.engine.Context;
import jmms.engine.crud.EntityQueryInterceptor;
import jmms.engine.crud.query.QueryProcessorFactory;

import leap.lang.Strings;
import leap.lang.meta.MSimpleTypes;
import leap.lang.path.Paths;
import leap.web.api.meta.model.MApiParameter;
import leap.web.api.orm.ModelQueryInterceptor;

public class EntityWebProcessor extends AbstractReader implements EntityDefProcessor {

    @Override
    public void postProcess(Context context, MetaApi api, MetaEntity entity) {
        processQueries(api, entity);
    }

    protected void processQueries(MetaApi api, MetaEntity entity) {
        entity.getQueries().values().forEach(query -> {

            // Without an explicit path, the query name passed through Strings.lowerUnderscore
            // becomes the path; an explicit path is normalized by
            // Paths.prefixAndSuffixWithoutSlash.
            if (Strings.isEmpty(query.getPath())) {
                query.setPath(Strings.lowerUnderscore(query.getName()));
            } else {
                query.setPath(Paths.prefixAndSuffixWithoutSlash(query.getPath()));
            }

            query.getParams().values().forEach(p -> {
                if (null == p.getType()) {
                    p.setResolvedType(MSimpleTypes.STRING);
                } else {
                    String typeName = p.getType();
                    p.setResolvedType(Types.resolveType(api, typeName));

                    // A file type forces the parameter into the form, replacing any location set
                    // earlier.
                    if ("file".equalsIgnoreCase(typeName)) {
                        p.setFile(true);
                        p.setLocation(MApiParameter.Location.FORM);
                    }
                }

                // Only parameters still without a location and with a body type are moved to the
                // body.
                if (null == p.getLocation() && Types.isBodyType(p.getResolvedType())) {
                    p.setLocation(MApiParameter.Location.BODY);
                }
            });

            String desc = "queries." + query.getName();
            resolveMetaBean(api, query, query.getProcessor(), QueryProcessorFactory.class, ModelQueryInterceptor.class, desc);

            // The built-in interceptor, when one exists, is registered on the API and placed
            // before the processor's bean in the chain. Either may be absent, and with both absent
            // the array is empty.
            ModelQueryInterceptor defaultInterceptor = EntityQueryInterceptor.tryCreate(entity, query);
            List<ModelQueryInterceptor> interceptors = new ArrayList<>();
            if (null != defaultInterceptor) {
                api.addResolvedBean(defaultInterceptor);
                interceptors.add(defaultInterceptor);
            }
            if (null != query.getProcessor() && null != query.getProcessor().getResolvedBean()) {
                interceptors.add(query.getProcessor().getResolvedBean());
            }
            query.setResolvedInterceptors(interceptors.toArray(new ModelQueryInterceptor[interceptors.size()]));
        });
    }
}
