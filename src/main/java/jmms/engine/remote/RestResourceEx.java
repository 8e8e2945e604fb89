package jmms.engine.remote;

import java.util.Map;

import leap.lang.http.HTTP;
import leap.lang.http.client.HttpRequest;
import leap.lang.json.JSON;
import leap.lang.json.JsonSettings;
import leap.orm.mapping.EntityMapping;
import leap.web.api.remote.DefaultRestResource;

/**
 * Executes calc operations.
 */
public class RestResourceEx extends DefaultRestResource {
    public RestResourceEx(EntityMapping em) {
        super(em);
    }

    /**
     * Posts the record as JSON, nulls kept, to the resource's "calc" operation, with the calc type as a
     * query parameter, and returns the decoded map.
     */
    public Map<String, Object> calc(String type, Map<String, Object> record) {
        String op = "calc";
        HttpRequest request = httpClient.request(buildOperationPath(op))
                .ajax()
                .addQueryParam("type", type)
                .setJson(JSON.encode(record, JsonSettings.MAX))
                .setMethod(HTTP.Method.POST);

        // The raw Map class is passed, so the result is unchecked.
        return send(Map.class, request, getAccessToken());
    }
}
