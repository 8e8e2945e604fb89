/*
 * Describes a named API operation: its id, type, HTTP method and path, the script text, script
 * path or function bean behind it, and its parameters, responses, media types, tags, security and
 * flags. Parameters and responses start as empty lists. consumes and tags stay null until their
 * first add creates them. produces can only be set whole. The owning entity is kept only to report
 * its name through getEntityName.
 */
package jmms.core.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import leap.lang.http.HTTP;

public class MetaOperation extends MetaObjNamed {

    protected String              id;
    protected String              type;
    protected HTTP.Method         method;
    protected String              path;
    protected String              script;
    protected String              scriptPath;
    protected MetaBean            func;
    /**
     * Starts empty so addParameter and getParameter work without a setter call; both rely on this
     * list being non-null.
     */
    protected List<MetaParameter> parameters = new ArrayList<>();
    protected List<MetaResponse>  responses  = new ArrayList<>();
    protected Set<String>         consumes;
    protected Set<String>         produces;
    protected Set<String>         tags;
    protected MetaSecurity        security;
    protected boolean             anonymous;
    protected boolean             deprecated;
    protected boolean             prior;
    protected Map<String, Object> arguments;
    protected MetaRowSecurityOp   rowSecurityOp;
    protected MetaEntity          entity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public HTTP.Method getMethod() {
        return method;
    }

    public void setMethod(HTTP.Method method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public MetaBean getFunc() {
        return func;
    }

    public void setFunc(MetaBean func) {
        this.func = func;
    }

    public List<MetaParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<MetaParameter> parameters) {
        this.parameters = parameters;
    }

    public MetaParameter getParameter(String name) {
        // Linear search in list order: with two parameters of the same name the first wins, and a
        // name not found gives null. The name passed in must not be null, since equals is called
        // on it.
        for(MetaParameter p : parameters) {
            if(name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public void addParameter(MetaParameter p) {
        // No duplicate check; a second parameter with an existing name is appended after the
        // first, and getParameter keeps returning the first.
        parameters.add(p);
    }

    public List<MetaResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<MetaResponse> responses) {
        this.responses = responses;
    }

    public Set<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(Set<String> consumes) {
        this.consumes = consumes;
    }

    public void addConsume(String consume) {
        // Created on the first add as a LinkedHashSet, so consumes stays null until then, keeps
        // the order of addition and holds a repeated value once.
        if(null == consumes) {
            consumes = new LinkedHashSet<>();
        }
        consumes.add(consume);
    }

    public Set<String> getProduces() {
        return produces;
    }

    public void setProduces(Set<String> produces) {
        this.produces = produces;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void addTag(String tag) {
        // tags stays null while nothing is added, so readers of getTags must handle null; a
        // repeated tag is kept once.
        if(null == tags) {
            tags = new LinkedHashSet<>();
        }
        tags.add(tag);
    }

    public MetaSecurity getSecurity() {
        return security;
    }

    public void setSecurity(MetaSecurity security) {
        this.security = security;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public boolean isPrior() {
        return prior;
    }

    public void setPrior(boolean prior) {
        this.prior = prior;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public MetaRowSecurityOp getRowSecurityOp() {
        return rowSecurityOp;
    }

    public void setRowSecurityOp(MetaRowSecurityOp rowSecurityOp) {
        this.rowSecurityOp = rowSecurityOp;
    }

    /**
     * The entity whose path the operation lives under, null for a top-level operation.
     */
    public void setEntity(MetaEntity entity) {
        this.entity = entity;
    }

    public String getEntityName() {
        // Null for an operation with no entity; only the entity's name is exposed, as there is no
        // getter for the entity itself.
        return null == entity ? null : entity.getName();
    }
}
