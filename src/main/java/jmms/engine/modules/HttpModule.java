/*
 * Exposes the injected HTTP client and creates requests from either a full URL or a base URL plus
 * path.
 */
package jmms.engine.modules;

import leap.core.annotation.Inject;
import leap.lang.http.client.HttpClient;
import leap.lang.http.client.HttpRequest;

public class HttpModule {

    @Inject
    protected HttpClient client;

    public HttpClient getClient() {
        return client;
    }

    public HttpRequest request(String url) {
         return client.request(url);
    }

    HttpRequest request(String baseUrl, String path) {
        return client.request(baseUrl, path);
    }
}
