/*
 * An operation parameter: to the shared parameter settings it adds a type name, the location it is
 * carried in as an MApiParameter.Location, and the linked API parameter builder.
 */
package jmms.core.model;

import leap.web.api.meta.model.MApiParameter;
import leap.web.api.meta.model.MApiParameterBuilder;

public class MetaParameter extends MetaParameterBase {

    /**
     * A type name as text, kept apart from resolvedType held in MetaParameterBase.
     */
    protected String                 type;
    protected MApiParameter.Location location;
    protected MApiParameterBuilder   apiParameter;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MApiParameter.Location getLocation() {
        return location;
    }

    public void setLocation(MApiParameter.Location location) {
        this.location = location;
    }

    public MApiParameterBuilder getApiParameter() {
        return apiParameter;
    }

    public void setApiParameter(MApiParameterBuilder apiParameter) {
        this.apiParameter = apiParameter;
    }
}
