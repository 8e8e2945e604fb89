/*
 * Turns files in the "operations" directory into API operations: ".sql" and ".js" files are parsed
 * from a leading comment plus a script, JSON or YAML files are decoded directly, and "@tags.json"
 * goes to the tags reader. Reading only fills what the file and its location give. The later
 * postProcess pass links each operation to an entity and tags, resolves parameter and response
 * types, adds missing path parameters and chooses the HTTP method. completeProcess then builds row
 * security ops from entity rules, and postCreateApi copies ids produced by the built API back onto
 * the operations.
 */
package jmms.engine.reader;

import jmms.core.ApiListener;
import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.Types;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameter;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaResponse;
import jmms.core.model.MetaRowSecurityOp;
import jmms.core.model.MetaRowSecurityRule;
import jmms.core.model.MetaTag;
import jmms.core.parser.OperationParser;
import jmms.core.parser.PathDefParser;
import jmms.engine.Config;
import jmms.engine.Context;
import jmms.engine.MetaProcessor;
import jmms.engine.MetaReader;
import jmms.engine.Utils;
import jmms.engine.func.ApiFunction;
import jmms.engine.func.ApiFunctionProvider;
import jmms.engine.security.SimpleRowSecurityOp;

import leap.core.annotation.Inject;
import leap.core.el.ExpressionLanguage;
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

public class OperationMetaReader extends AbstractReader implements ApiListener, MetaReader, MetaProcessor {

    private static final Log log = LogFactory.get(OperationMetaReader.class);
    
    @Inject
    private Config          cfg;
    @Inject
    private BeanValidator   validator;
    @Inject
    private PathTemplateFactory ptf;
    @Inject
    private RequestFormat[] supportedConsumes;
    /**
     * Only used by isSupportedProduce, which checks every declared produce of an operation against
     * these formats.
     */
    @Inject
    private ResponseFormat[] supportedProduces;
    @Inject
    private TagsMetaReader  tagsReader;
    @Inject
    private ExpressionLanguage el;

    @Override
	public void readMeta(final MetaSource source, final Context context, final MetaApi api) {

        for(final MetaResource mr : source.getDirFiles("operations")) {
            final Resource resource = mr.getReal();

            // The match is exact and case-sensitive, so a file named "@Tags.json" is read as an
            // operation file instead.
            if (resource.getFilename().equals("@tags.json")) {
                // tags file

                log.debug("Read tags resource : {}", resource.getDescription());

                Utils.exec(mr, () -> tagsReader.read(api, mr, false));
            } else {
                // operation file

                log.debug("Read operations resource : {}", resource.getDescription());

                // read returns null for skipped, ignored, empty or marked-ignore files, so op can
                // be null here.
                final MetaOperation op = Utils.readAndGet(mr, file -> read(api, mr));

                if (null != op) {
                    // The method may still be null at this point because the GET default is only
                    // applied in postProcess, so the lookup key uses a null method for such files.
                    final String method = null == op.getMethod() ? null : op.getMethod().name();
                    final MetaOperation duplicate = api.getOperation(method, op.getPath());
                    // An operation already registered with the same method and path is removed
                    // first, so the last file read for a method and path wins.
                    if (null != duplicate) {
                        api.removeOperation(duplicate);
                    }
                    api.addOperation(op);
                }
            }
        }
    }

    @Override
	public void postProcess(Context context, MetaApi api) {
        api.getOperations().forEach(o -> Utils.process(o, op -> postProcess(api, op)));
    }

    @Override
    public void completeProcess(Context context, MetaApi api) {
        api.getOperations().forEach(o -> Utils.process(o, op -> completeProcess(api, op)));
    }

    public MetaOperation read(MetaApi api, MetaResource resource) {
        final Resource file = resource.getReal();

        // Lower-casing makes the underscore and extension checks case-insensitive, so "Foo.SQL" is
        // read as SQL.
        final String fileName = file.getFilename().toLowerCase();

        if (fileName.startsWith("_")) {
            log.info("Skip private file '{}'", file.getFilename());
            return null;
        }

        MetaOperation op = null;

        if (fileName.endsWith(".sql")) {
            op = readSqlOperationDef(api, file);
        } else if (fileName.endsWith(".js")) {
            op = readJsOperationDef(api, file);
        } else if (Utils.isJsonOrYaml(file)) {
            op = decodeMapAndConvert(file, MetaOperation.class);
        } else {
            log.info("Ignore file '{}'", file.getFilename());
        }

        if (null != op) {
            withSource(op, file);

            // The script path mirrors the source that withSource just recorded for the file.
            op.setScriptPath(op.getSource());

            // set name, method, path

            PathDefParser.PathDef pd = PathDefParser.parse(resource, "operations");

            if (null == op.getName()) {
                op.setName(pd.name);
            }

            if (null == op.getMethod() && null != pd.method) {
                op.setMethod(pd.method);
            }

            if (null == op.getPath()) {
                op.setPath(pd.path);
            }

            String fileNameWithoutExt = Paths.getFileNameWithoutExtension(file.getFilename());

            // set doc

            Resource doc;
            try {
                // The description comes from a sibling Markdown file with the same base name, e.g.
                // "list.sql" looks for "list.md"; a missing or blank file leaves the description
                // unchanged.
                doc = file.createRelative(fileNameWithoutExt + ".md");

                if (doc.exists()) {
                    String md = doc.getContent();
                    if (!Strings.isBlank(md)) {
                        op.setDescription(md);
                    }
                }
            } catch (Exception e) {
                // Any failure while locating or reading the Markdown file stops the read with the
                // operation path in the message.
                throw new IllegalStateException("Err read doc of operation '" + op.getPath() + "'", e);
            }
        }

        return op;
    }

    @Override
	public void postCreateApi(MetaApi api, OrmContext oc, DynaApi dynaApi) {
		dynaApi.getMetadata().getPaths().values().forEach(p -> {
			for (MApiOperation op : p.getOperations()) {
				// Operations of the built API carry their MetaOperation as an attribute; the
				// generated id is copied back only when the operation has no id of its own.
				MetaOperation mop = (MetaOperation) op.getAttribute(MetaOperation.class.getName());
				if (null != mop && Strings.isEmpty(mop.getId())) {
					mop.setId(op.getId());
				}
			}
		});
	}

    protected void postProcess(MetaApi api, MetaOperation op) {

        // A missing type defaults to "func" only when a func bean is set; SQL and JS files already
        // set their type while being read.
        if (Strings.isEmpty(op.getType())) {
            if (null != op.getFunc()) {
                op.setType("func");
            }
        }
        
        // find related entity
        
        String path = op.getPath();
        // The first entity whose path equals the operation path or is a prefix ending at a slash
        // wins: "/users/active" matches "/users" but "/usersx" does not.
        for(MetaEntity entity : api.getEntities().values()) {
            if(path.startsWith(entity.getPath() + "/") || path.equals(entity.getPath())) {

                op.addTag(entity.getName()); //add entity name tag

                op.setEntity(entity);
                entity.addCustomOperation(op);

                break;
            }
        }

        // find related tag
        for(MetaTag tag : api.getTags().values()){
            if (null != tag.getPaths() && !tag.getPaths().isEmpty()){
                for (String tagPath : tag.getPaths()) {
                    // The prefix check is case-sensitive while the equality check ignores case;
                    // the break only stops scanning this tag's paths, so an operation can collect
                    // several tags.
                    if (path.startsWith(tagPath + "/") || path.equalsIgnoreCase(tagPath)){
                        op.addTag(tag.getName());
                        break;
                    }
                }
            }
        }

        // resolve parameters
        for(MetaParameter p : op.getParameters()) {
            if(null == p.getType()) {
                p.setResolvedType(MSimpleTypes.STRING);
            }else{
                String typeName = p.getType();
                p.setResolvedType(Types.resolveType(api, typeName));
                // A "file" parameter is forced into the form and makes the operation accept both
                // form encodings.
                if("file".equalsIgnoreCase(typeName)) {
                    p.setFile(true);
                    p.setLocation(MApiParameter.Location.FORM);
                    op.addConsume("application/x-www-form-urlencoded");
                    op.addConsume("multipart/form-data");
                }
            }
            // Only parameters without a location are moved to the body, so file parameters stay in
            // the form; a body parameter also implies POST when no method was declared.
            if(null == p.getLocation() && Types.isBodyType(p.getResolvedType())) {
                p.setLocation(MApiParameter.Location.BODY);
                if(null == op.getMethod()) {
                    op.setMethod(HTTP.Method.POST);
                }
            }
        }
        
        // path parameters
        PathTemplate pt = ptf.createPathTemplate(path);
        if(pt.hasVariables()) {
            // Each template variable not declared as a parameter becomes a required string path
            // parameter, e.g. "/users/{id}" adds "id".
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
        
        // response
        for(MetaResponse r : op.getResponses()) {
            if(!Strings.isEmpty(r.getType())) {
                r.setResolvedType(Types.resolveType(api, r.getType()));
            }
            // A response with no positive status is treated as 200.
            if(r.getStatus() <= 0) {
                r.setStatus(200);
            }
        }
        
        // GET is applied only after the POST inference above, so it is the fallback for operations
        // with no body parameter.
        if(null == op.getMethod()) {
            op.setMethod(HTTP.Method.GET);
        }

        if(null != op.getProduces()) {
            for(String produce : op.getProduces()) {
                if(!isSupportedProduce(produce)){
                    // A produce that matches no injected response format stops processing of this
                    // operation.
                    throw new IllegalStateException("Unsupported produce '" + produce + "'");
                }
            }
        }
        
        //validate bean
        validator.validate(op);

        // The func bean, if any, is resolved against ApiFunctionProvider and ApiFunction, labelled
        // with the operation source plus ".func".
        resolveMetaBean(api, op, op.getFunc(), ApiFunctionProvider.class, ApiFunction.class, op.getSource() + ".func");
    }

    protected void completeProcess(MetaApi api, MetaOperation op) {
        resolveRowSecurityOp(api, op.getRowSecurityOp());
    }

    protected void resolveRowSecurityOp(MetaApi api, MetaRowSecurityOp rop) {
        if (null == rop) {
            return;
        }

        // The entity must exist, so an unknown entity name fails the whole operation.
        MetaEntity entity = api.getEntity(rop.getEntityName());
        if (null == entity) {
            throw new IllegalStateException("Entity '" + rop.getEntityName() + "' defined at row security op not exists!");
        }

        SimpleRowSecurityOp op = new SimpleRowSecurityOp();
        op.setName(rop.getName());
        op.setEntity(entity);

        // With no explicit id expression, the entity's single identity field is used: a field
        // named "id" gives a plain "id" expression, while a field such as "userId" gives an
        // expression built from "userId" and "id".
        if (Strings.isEmpty(rop.getIdExpr())) {
            MetaField id = entity.mustGetSingleIdentity();
            if (id.getName().equals("id")) {
                op.setIdExpr(SimpleRowSecurityOp.createExpression("id"));
            } else {
                op.setIdExpr(SimpleRowSecurityOp.createExpression(id.getName(), "id"));
            }
        } else {
            op.setIdExpr(el.createExpression(rop.getIdExpr()));
        }

        if (Strings.isEmpty(rop.getParentIdExpr())) {
            // With no explicit parent id expression, the local field of the to-one relation toward
            // the rule's parent entity is used; without any resolved parent the parent id
            // expression stays unset.
            MetaRowSecurityRule.Parent parent = findRowSecurityParent(entity);
            if (null != parent) {
                MetaRelation relation = entity.getSingleToOneRelationForTargetId(parent.getEntity());
                String fieldName = relation.getSingleLocalField();
                op.setParentIdExpr(SimpleRowSecurityOp.createExpression(fieldName));
            }
        } else {
            op.setParentIdExpr(el.createExpression(rop.getParentIdExpr()));
        }

        rop.setResolvedRowSecurityOp(op);
    }

    /**
     * Returns the resolved parent of the first rule, in map order, that has one; the parents must
     * already be resolved when this runs.
     */
    protected MetaRowSecurityRule.Parent findRowSecurityParent(MetaEntity entity) {
        if (null != entity.getRowSecurity()) {
            for(MetaRowSecurityRule rule : entity.getRowSecurity().getRules().values()) {
                if (null != rule.getResolvedParent()) {
                    return rule.getResolvedParent();
                }
            }
        }
        return null;
    }

    protected boolean isSupportedProduce(String produce) {
        for(ResponseFormat format : supportedProduces) {
            // Formats without a primary MIME type can never match; the comparison ignores case.
            if(null != format.getPrimaryMimeType() && format.getPrimaryMimeType().getMediaType().equalsIgnoreCase(produce)) {
                return true;
            }
        }
        return false;
    }
    
    protected MetaOperation readSqlOperationDef(MetaApi api, Resource file) {
        String content = Strings.trim(file.getContent());
        
        if(Strings.isEmpty(content)) { //ignore empty files
            return null;
        }
        
        MetaOperation op = new MetaOperation();

        // A false result means the header comment marked the file as ignored.
        if (!parseOperation(api, op, content)) {
            return null;
        }

        // A file that holds only a header comment has no script and is dropped.
        if(Strings.isEmpty(op.getScript())) { //ignore empty operations
            return null;
        }

        op.setType("sql");
        
        return op;
    }

    protected MetaOperation readJsOperationDef(MetaApi api, Resource file) {
        String content = Strings.trim(file.getContent());

        if (Strings.isEmpty(content)) { //ignore empty files
            return null;
        }

        MetaOperation op = new MetaOperation();

        if (!parseOperation(api, op, content)) {
            return null;
        }

        if(Strings.isEmpty(op.getScript())) { //ignore empty operations
            return null;
        }

        op.setType("func");
        op.setFunc(MetaBean.ofType("js"));
        // Replaces the parsed rest with the whole trimmed file, header comment included, as the
        // script for the JS function.
        op.setScript(content);

        return op;
    }

    private boolean parseOperation(MetaApi api, MetaOperation op, String content) {
        OperationParser parser = new OperationParser(content, api, op);

        // parseComment fills the operation from the leading comment; rest() returns the text after
        // it.
        parser.parseComment();

        if(parser.isIgnore()) {
            return false; //ignore
        }

        //rest as script.
        op.setScript(Strings.trim(parser.rest()));

        //priority
        Boolean implemented = (Boolean) parser.getProperty("implemented");
        // Only an explicit true for "implemented" marks the operation as prior; a missing or false
        // value leaves it unchanged.
        if(Boolean.TRUE.equals(implemented)) {
            op.setPrior(true);
        }

        return true;
    }
}
