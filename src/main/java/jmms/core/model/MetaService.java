package jmms.core.model;

import leap.core.validation.annotations.Required;

/**
 * A remote service that serves remote entities.
 */
public class MetaService extends MetaObjNamed {

    /**
     * Marked required for leap validation.
     */
    @Required
    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
