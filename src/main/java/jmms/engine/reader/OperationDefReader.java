/*
 * Turns operation definition files into MetaOperation models and completes them once the whole api
 * is loaded. read picks a parser by file extension: .sql and .js go through a comment-header
 * parser, and json or yaml is converted directly. It then fills name, method and path from the
 * file's location when the definition leaves them unset, and attaches a sibling .md file as the
 * description. postProcess(MetaApi) reads the api's entities and tags, so they must be registered
 * first; it links operations, resolves types, adds path parameters and defaults the HTTP method.
 * postCreateApi runs after the dynamic api is built and copies generated ids back.
 */
package jmms.engine.reader;

import jmms.core.ApiListener;
import jmms.core.Types;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaResponse;
import jmms.core.model.MetaTag;
import jmms.core.parser.OperationParser;
import jmms.core.parser.PathDefParser;
import jmms.engine.Config;
import jmms.engine.Utils;
import jmms.engine.func.ApiFunction;
import jmms.engine.func.ApiFunctionProvider;

import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.core.web.path.PathTemplate;
import leap.core.web.path.PathTemplateFactory;
import leap.lang.Strings;
import leap.lang.http.HTTP;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.meta.MSimpleTypes;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.web.api.dyna.DynaApi;
import leap.web.api.meta.model.MApiOperation;
import leap.web.api.meta.model.MApiParameter;
import leap.web.format.RequestFormat;
import leap.web.format.ResponseFormat;

public class OperationDefReader extends AbstractReader implements ApiListener {

    private static final Log log = LogFactory.get(OperationDefReader.class);

    @Inject
    private Config         cfg;

    @Inject
    private BeanValidator  validator;

    @Inject
    private PathTemplateFactory ptf;

    @Inject
    private RequestFormat[] supportedConsumes;

    @Inject
    private ResponseFormat[] supportedProduces;

    public MetaOperation read(MetaApi api, Resource file) {
        String fileName = file.getFilename().toLowerCase();
        // A leading underscore marks a file to skip; null is returned, just as for an unknown
        // extension.
        if(fileName.startsWith("_")) {
            log.info("Skip private file '{}'", file.getFilename());
            return null;
        }

        MetaOperation op = null;
        // The lowercased name makes the extension match ignore case, so Foo.SQL is read as sql.
        if(fileName.endsWith(".sql")) {
            op = readSqlOperationDef(api, file);
        }else if(fileName.endsWith(".js")) {
            op = readJsOperationDef(api, file);
        }else if(Utils.isJsonOrYaml(file)) {
            op = decodeMapAndConvert(file, MetaOperation.class);
        }else{
            log.info("Ignore file '{}'", file.getFilename());
        }
        if(null != op) {
            withSource(op, file);

            // The script path copies the source that withSource just set, so this must follow that
            // call.
            op.setScriptPath(op.getSource());

            // Values derived from the file's location only fill gaps, so anything the definition
            // declared wins; a null derived method leaves the method for postProcess to default.
            PathDefParser.PathDef pd = PathDefParser.parse("/app/operations/", file);

            if(null == op.getName()) {
                op.setName(pd.name);
            }
            if(null == op.getMethod() && null != pd.method) {
                op.setMethod(pd.method);
            }
            if(null == op.getPath()) {
                op.setPath(pd.path);
            }

            String fileNameWithoutExt = Paths.getFileNameWithoutExtension(file.getFilename());
            //load doc
            try {
                // The doc is the sibling with the same base name and a .md extension, e.g.
                // users.sql pairs with users.md; a blank doc keeps any declared description.
                Resource doc = file.createRelative(fileNameWithoutExt + ".md");
                if(doc.exists()) {
                    String md = doc.getContent();
                    if(!Strings.isBlank(md)) {
                        op.setDescription(md);
                    }
                }
            }catch (Exception e) {
                // Any failure while reading the doc aborts the whole read and is reported with the
                // operation path resolved above.
                throw new IllegalStateException("Err read doc of operation '" + op.getPath() + "'", e);
            }
        }
        return op;
    }

    public void postProcess(MetaApi api) {
        api.getOperations().forEach(o -> Utils.process(o, op -> postProcess(api, op)));
    }

    /**
     * Copies the id of each created api operation to its meta operation if that has no id yet.
     */
    @Override
    public void postCreateApi(MetaApi api, OrmContext oc, DynaApi dynaApi) {
        dynaApi.getMetadata().getPaths().values().forEach(p->{
            for(MApiOperation op : p.getOperations()) {
                // The meta operation is found through an attribute keyed by the MetaOperation
                // class name; api operations without it are left alone, and an id already set is
                // kept.
                MetaOperation mop = (MetaOperation) op.getAttribute(MetaOperation.class.getName());
                if(null != mop && Strings.isEmpty(mop.getId())) {
                    mop.setId(op.getId());
                }
            }
        });
    }

    protected void postProcess(MetaApi api, MetaOperation op) {
        if(Strings.isEmpty(op.getType()) && null != op.getFunc()) {
            op.setType("func");
        }

        String path = op.getPath();
        // Only the first entity whose path equals the operation path or is a parent of it is
        // linked, e.g. entity /users matches /users and /users/{id} but not /usersx.
        for(MetaEntity entity : api.getEntities().values()) {
            if(path.startsWith(entity.getPath() + "/") || path.equals(entity.getPath())) {
                op.addTag(entity.getName());
                op.setEntity(entity);
                entity.addCustomOperation(op);
                break;
            }
        }

        // Unlike entities, every tag with a matching path is added, and this path compare ignores
        // case; the inner break stops at a tag's first matching path so each tag is added once.
        for(MetaTag tag : api.getTags().values()) {
            if(null != tag.getPaths() && !tag.getPaths().isEmpty()) {
                for(String tagPath : tag.getPaths()) {
                    if(path.startsWith(tagPath + "/") || path.equalsIgnoreCase(tagPath)) {
                        op.addTag(tag.getName());
                        break;
                    }
                }
            }
        }

        for(MetaParameter p : op.getParameters()) {
            if(null == p.getType()) {
                p.setResolvedType(MSimpleTypes.STRING);
            }else{
                String typeName = p.getType();

                p.setResolvedType(Types.resolveType(api, typeName));

                // A file parameter is forced into the form and makes the operation accept both
                // urlencoded and multipart bodies.
                if("file".equalsIgnoreCase(typeName)) {
                    p.setFile(true);
                    p.setLocation(MApiParameter.Location.FORM);

                    op.addConsume("application/x-www-form-urlencoded");
                    op.addConsume("multipart/form-data");
                }
            }

            // A body-typed parameter with no location goes in the body, and an operation still
            // without a method becomes POST; this runs before the GET fallback below, so body
            // operations are not made GET.
            if(null == p.getLocation() && Types.isBodyType(p.getResolvedType())) {
                p.setLocation(MApiParameter.Location.BODY);

                if(null == op.getMethod()) {
                    op.setMethod(HTTP.Method.POST);
                }
            }
        }

        // Each template variable with no declared parameter gets a required string path parameter,
        // e.g. /users/{id} without an id parameter gains one.
        PathTemplate pt = ptf.createPathTemplate(path);
        if(pt.hasVariables()) {
            for(String variable : pt.getTemplateVariables()) {
                if(op.getParameter(variable) == null) {
                    MetaParameter p = new MetaParameter();
                    p.setName(variable);
                    p.setType("string");
                    p.setResolvedType(MSimpleTypes.STRING);
                    p.setRequired(true);
                    p.setLocation(MApiParameter.Location.PATH);

                    op.addParameter(p);
                }
            }
        }

        for(MetaResponse r : op.getResponses()) {
            if(!Strings.isEmpty(r.getType())) {
                r.setResolvedType(Types.resolveType(api, r.getType()));
            }
            // A missing or non-positive status defaults to 200.
            if(r.getStatus() <= 0) {
                r.setStatus(200);
            }
        }

        if(null == op.getMethod()) {
            op.setMethod(HTTP.Method.GET);
        }

        //check produces
        if(null != op.getProduces()) {
            // Each declared produce type must match an injected response format, else
            // post-processing fails.
            for(String produce : op.getProduces()) {
                if(!isSupportedProduce(produce)) {
                    throw new IllegalStateException("Unsupported produce '" + produce + "'");
                }
            }
        }

        // Validation runs after all defaults are filled, so defaulted fields such as the method
        // count as set.
        validator.validate(op);

        resolveMetaBean(api, op, op.getFunc(), ApiFunctionProvider.class, ApiFunction.class, op.getSource() + ".func");
    }

    /**
     * Matching ignores case and skips formats without a primary mime type; an empty format array
     * rejects every produce.
     */
    protected boolean isSupportedProduce(String produce) {
        for(ResponseFormat format : supportedProduces) {
            if(null != format.getPrimaryMimeType() &&
                format.getPrimaryMimeType().getMediaType().equalsIgnoreCase(produce)) {
                return true;
            }
        }
        return false;
    }

    protected MetaOperation readSqlOperationDef(MetaApi api, Resource file) {
        // Blank content, an ignore marker in the header, or nothing left after the header all
        // yield null instead of an operation.
        String content = Strings.trim(file.getContent());
        if(Strings.isEmpty(content)) {
            return null;
        }

        MetaOperation op = new MetaOperation();

        if(!parseOperation(api, op, content)) {
            return null;
        }

        if(Strings.isEmpty(op.getScript())) {
            return null;
        }

        op.setType("sql");
        return op;
    }

    protected MetaOperation readJsOperationDef(MetaApi api, Resource file) {
        String content = Strings.trim(file.getContent());
        if(Strings.isEmpty(content)) {
            return null;
        }

        MetaOperation op = new MetaOperation();

        if(!parseOperation(api, op, content)) {
            return null;
        }

        if(Strings.isEmpty(op.getScript())) {
            return null;
        }

        op.setType("func");
        op.setFunc(MetaBean.ofType("js"));

        // Unlike sql, the js script keeps the whole trimmed file including its header; the
        // header-stripped rest only serves to reject files with no code.
        op.setScript(content);

        return op;
    }

    /**
     * Parses the leading comment header into op and stores what follows as the script; returns
     * false only when the header marks the file as ignored.
     */
    private boolean parseOperation(MetaApi api, MetaOperation op, String content) {
        OperationParser parser = new OperationParser(content, api, op);

        parser.parseComment();

        if(parser.isIgnore()) {
            return false;
        }

        op.setScript(Strings.trim(parser.rest()));

        // A true implemented property marks the operation as prior; anything else leaves it
        // unchanged.
        Boolean implemented = (Boolean)parser.getProperty("implemented");
        if(Boolean.TRUE.equals(implemented)) {
            op.setPrior(true);
        }

        return true;
    }

}
