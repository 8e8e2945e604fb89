/*
 * Reads model definitions from JSON or YAML files in the "models" directory into MetaModel
 * objects, and later resolves and checks their property types. read decodes a file and names the
 * model from the file name. It may copy members from a named Java class, then reads the map as a
 * Swagger model with a non-validating reader and copies that result in before bean validation.
 * postProcess runs after all models are added. It resolves each property's type against the api,
 * requires each referenced type to exist as an entity or model, and binds named formats.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.Types;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaFormat;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaProperty;
import jmms.core.parser.PathDefParser;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;
import jmms.engine.api.ApiUtils;

import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.meta.MType;
import leap.lang.meta.MTypes;
import leap.lang.meta.MUnresolvedTypeRef;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.spec.swagger.SwaggerExtension;
import leap.web.api.spec.swagger.SwaggerSpecReader;

public class ModelMetaReader extends AbstractReader implements MetaReader {
    private static final Log log = LogFactory.get(ModelMetaReader.class);

    @Inject
    private BeanValidator validator;

    @Inject
    private SwaggerSpecReader swaggerReader;

    /**
     * A separate reader with Swagger validation turned off in the constructor; read uses it to
     * parse model maps.
     */
    private SwaggerSpecReader nonValidateSwaggerReader = new SwaggerSpecReader();

    public ModelMetaReader() {
        nonValidateSwaggerReader.setValidate(false);
    }

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for (MetaResource mr : source.getDirFiles("models")) {
            Resource resource = mr.getReal();
            if(Utils.isJsonOrYaml(resource)) {
                log.debug("Read models resource : {}", resource.getDescription());
                // read returns null for an empty file, and such files add no model.
                MetaModel model = Utils.readAndGet(mr, this::read);
                if (null != model) {
                    api.addModel(model);
                }
            }
        }
    }

    @Override
    public void postProcess(Context context, MetaApi api) {
        //postProcess models
        api.getModels().values().forEach(model -> {
            // Runs per model through Utils.exec once every model is in the api, so references
            // between models can be checked.
            Utils.exec(model, () -> postProcess(api, model));
        });
    }

    public MetaModel read(Resource file) {
        Map<String, Object> map = decodeMap(file);
        if(null != map && !map.isEmpty()) {

            // The name is the file name without its order part or extension, with the first letter
            // upper-cased; for example "user.yaml" gives "User".
            String fileName = PathDefParser.removeNameOrder(file.getFilename());
            String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(fileName));

            MetaModel model = JSON.convert(map, MetaModel.class);

            // A className must load and be a complex type, or IllegalStateException is thrown. Its
            // members are copied in before those read from the map.
            if(!Strings.isEmpty(model.getClassName())) {
                Class<?> c = Classes.tryForName(model.getClassName());
                if(null == c) {
                    throw new IllegalStateException("Model class '" + model.getClassName() + "' not found!");
                }

                MType type = MTypes.getMType(c);
                if(!type.isComplexType()) {
                    throw new IllegalStateException("The model class '" + model.getClassName() + "' must be complex type!");
                }
                ApiUtils.tryCopyModel(type.asComplexType(), model);
            }

            // SwaggerTypeEx turns special type names into unresolved references so they can be
            // resolved against the api later.
            MApiModelBuilder am = nonValidateSwaggerReader.readModel(name, map, new SwaggerTypeEx());

            //copy
            ApiUtils.tryCopyModel(am, model);

            // Validation runs after both copies, so it checks the merged model.
            validator.validate("Model(" + model.getName() + ")", model);

            return model;
        }else{
            return null;
        }
    }

    public void postProcess(MetaApi api, MetaModel model) {
        model.getProperties().values().forEach(p -> {
            // A property with no resolved type is resolved from its declared type name; one that
            // already has a type is resolved again against the api.
            if(null == p.getResolvedType()) {
                p.setResolvedType(Types.resolveType(api, p.getType()));
            }else {
                p.setResolvedType(Types.resolveType(api, p.getResolvedType()));
            }

            // Type checking and format binding run per property after its type is resolved.
            checkType(api, model, p, p.getResolvedType());

            postProcess(api, model, p);
        });
    }

    protected void postProcess(MetaApi api, MetaModel m, MetaProperty p) {
        if(!Strings.isEmpty(p.getFormat())) {
            MetaFormat format = api.getFormat(p.getFormat());
            // An unknown format name throws IllegalStateException naming the property.
            if(null == format) {
                throw new IllegalStateException("Invalid format '" + p.getFormat() + "' at property '" + p.getName() + "'");
            }
            p.setResolvedFormat(format);
        }
    }

    private void checkType(MetaApi api, MetaModel model, MetaProperty p, MType type) {
        // A reference must name an entity or a model. When the name contains "definitions/", the
        // error also hints at the "#/definitions/" prefix.
        if(type.isTypeRef()) {
            String name = type.asTypeRef().getRefTypeName();
            if(null == api.getEntity(name) && null == api.getModel(name)) {
                if(Strings.containsIgnoreCase(name, "definitions/")) {
                    throw new IllegalStateException("The ref type + '" + name + "' at '" + model.getName() + "#" + p.getName() + "' not exists, should use '#/definitions/' prefix!");
                }else {
                    throw new IllegalStateException("The ref type + '" + name + "' at '" + model.getName() + "#" + p.getName() + "' not exists!");
                }
            }
        }else if(type.isCollectionType()) {
            // Collections are checked through their element type, so a list of a missing reference
            // fails too; other types pass.
            checkType(api, model, p, type.asCollectionType().getElementType());
        }
    }

    protected static class SwaggerTypeEx implements SwaggerExtension {
        @Override
        public MType readType(String s) {
            // Only special type names become references; for other names it returns null.
            return Types.isSpecialType(s) ? new MUnresolvedTypeRef(s, s) : null;
        }
    }

}
