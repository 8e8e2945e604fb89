/*
 * Turns a model definition resource into a MetaModel and later resolves its property types and
 * formats against the API. The same decoded map is read twice: once as a MetaModel through JSON
 * conversion, and once as a Swagger model whose results are copied onto it, after which the model
 * is validated. postProcess needs the API's entities, models and formats to be present already,
 * since unknown references and format names fail there.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.Types;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaFormat;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaProperty;
import jmms.core.parser.PathDefParser;
import jmms.engine.api.ApiUtils;

import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.meta.MType;
import leap.lang.meta.MTypes;
import leap.lang.meta.MUnresolvedTypeRef;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.spec.swagger.SwaggerExtension;
import leap.web.api.spec.swagger.SwaggerSpecReader;

public class ModelDefReader extends AbstractReader {

    @Inject
    private BeanValidator      validator;

    @Inject
    private SwaggerSpecReader  swaggerReader;

    /**
     * This Swagger reader has validation turned off, is created in the constructor, and is used
     * for every read.
     */
    private SwaggerSpecReader  nonValidateSwaggerReader;

    public ModelDefReader() {
        nonValidateSwaggerReader = new SwaggerSpecReader();
        nonValidateSwaggerReader.setValidate(false);
    }

    /**
     * Parse and returns the meta model definition from given resource.
     */
    public MetaModel read(Resource file) {

        Map<String, Object> map = decodeMap(file);
        if (null == map || map.isEmpty()) {
            return null;
        }

        // The model name comes from the file name after removeNameOrder, with its extension
        // dropped and its first letter upper-cased.
        String fileName = PathDefParser.removeNameOrder(file.getFilename());
        String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(fileName));

        MetaModel model = JSON.convert(map, MetaModel.class);

        // When a class name is given, the class must load and map to a complex type; its metadata
        // is copied onto the model before the Swagger data.
        if (!Strings.isEmpty(model.getClassName())) {
            Class<?> c = Classes.tryForName(model.getClassName());
            if (null == c) {
                throw new IllegalStateException("Model class '" + model.getClassName() + "' not found!");
            }

            MType type = MTypes.getMType(c);

            if(!type.isComplexType()){
                throw new IllegalStateException("The model class '" + model.getClassName() + "' must be complex type!");
            }

            ApiUtils.tryCopyModel(type.asComplexType(), model);
        }

        MApiModelBuilder am = nonValidateSwaggerReader.readModel(name, map, new SwaggerTypeEx());

        ApiUtils.tryCopyModel(am, model);

        validator.validate("Model(" + model.getName() + ")", model);

        return model;
    }

    public void postProcess(MetaApi api, MetaModel model) {
        model.getProperties().values().forEach(p -> {
            // A property is resolved from its type string the first time. Otherwise its already
            // resolved type is resolved again, e.g. a reference produced by SwaggerTypeEx.
            if (null == p.getResolvedType()) {
                p.setResolvedType(Types.resolveType(api, p.getType()));
            } else {
                p.setResolvedType(Types.resolveType(api, p.getResolvedType()));
            }

            checkType(api, model, p, p.getResolvedType());
            postProcess(api, model, p);
        });

    }

    protected void postProcess(MetaApi api, MetaModel m, MetaProperty p) {
        // A named format must exist in the API; otherwise reading fails, naming the format and the
        // property.
        if (!Strings.isEmpty(p.getFormat())) {
            MetaFormat format = api.getFormat(p.getFormat());

            if (null == format) {
                throw new IllegalStateException("Invalid format '" + p.getFormat() + "' at property '" + p.getName() + "'");
            }
            p.setResolvedFormat(format);
        }
    }

    private void checkType(MetaApi api, MetaModel model, MetaProperty p, MType type) {
        // A reference must name an entity or model of the API. Collections are checked through
        // their element types, so a list of lists of a reference is checked too; any other type
        // passes.
        if (type.isTypeRef()) {
            String name = type.asTypeRef().getRefTypeName();

            if (null == api.getEntity(name) &&
                null == api.getModel(name)) {

                // A name containing 'definitions/' gets a hint about the '#/definitions/' prefix
                // in the error.
                if (Strings.containsIgnoreCase(name, "definitions/")) {
                    throw new IllegalStateException("The ref type + '" + name + "' at '" + model.getName() + "#" + p.getName() + "' not exists, should use '#/definitions/' prefix!");

                } else {
                    throw new IllegalStateException("The ref type + '" + name + "' at '" + model.getName() + "#" + p.getName() + "' not exists!");
                }
            }
        } else if (type.isCollectionType()) {
            checkType(api, model, p, type.asCollectionType().getElementType());
        }
    }

    protected static class SwaggerTypeEx implements SwaggerExtension {

        @Override
        public MType readType(String s) {
            // Special type names, as Types.isSpecialType decides, become unresolved references
            // carrying the name; other names return null.
            return Types.isSpecialType(s) ? new MUnresolvedTypeRef(s, s) : null;
        }
    }
}
