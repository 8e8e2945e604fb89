/*
 * Holds an api protocol's base path and the protocol object resolved for it. It is a plain mutable
 * holder that does not check either value.
 */
package jmms.core.model;

public class MetaApiProtocol {

    protected String basePath;
    protected Object protocolObject;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * The resolved api protocol bean.
     */
    public Object getProtocolObject() {
        return protocolObject;
    }

    public void setProtocolObject(Object protocolObject) {
        this.protocolObject = protocolObject;
    }
}
