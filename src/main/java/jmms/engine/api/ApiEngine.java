package jmms.engine.api;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaApiKey;

/**
 * Deploys and tears down APIs; teardown is looked up by key, not by schema.
 */
public interface ApiEngine {

    /**
     * Deploy a new Leap-Jmms API to the target.
     *
     * @throws ApiDeployException if any error occurred when deploying.
     *
     */
    void deployApi(MetaApi schema) throws ApiDeployException;

    /**
     * Destroy the API by the given api key.
     */
    void destroyApi(MetaApiKey key);

}
