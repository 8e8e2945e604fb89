/*
 * A route nested into the app's route table that forwards each request under one base path to
 * whichever ApiImpl was accepted last, so a redeploy swaps the API without registering the route
 * again. accept registers this route, plus one ProtocolRoutes per protocol name not seen before,
 * with the app; it then publishes the new ApiImpl through a volatile field that matching reads. A
 * protocol route stays registered when a later API lacks that protocol and then matches nothing.
 * remove unregisters this route and every protocol route.
 */
package jmms.engine.api;

import java.util.HashMap;
import java.util.Map;

import leap.core.web.path.PathTemplate;
import leap.web.App;
import leap.web.route.AbstractNestedRoute;
import leap.web.route.NestedRoute;
import leap.web.route.Route;

class ApiRoutes extends AbstractNestedRoute implements NestedRoute {

    private final App                           app;
    private final String                        basePath;
    private final PathTemplate                  pathTemplate;
    private final Map<String, ProtocolRoutes>   protocols = new HashMap<>();

    /**
     * Volatile so request threads see a newly accepted API without locking; it is null until the
     * first accept, and matching returns null until then.
     */
    private volatile ApiImpl latest;

    ApiRoutes(App app, String basePath, PathTemplate pathTemplate) {
        this.app = app;
        this.basePath  = basePath;
        this.pathTemplate = pathTemplate;
    }

    @Override
    public boolean isCheckAmbiguity() {
        return false;
    }

    ApiImpl latest() {
        return latest;
    }

    void accept(ApiImpl latest) {
        // On a redeploy the route is already registered, so it is not added a second time.
        if(!app.routes().exists(this)) {
            app.routes().add(this);
        }

        //Add protocols.
        latest.getProtocols().forEach((name, p) -> {
            // Only names not seen before get a route; an existing protocol route keeps its first
            // path template even if the new API gives a different one.
            if(!protocols.containsKey(name)) {
                ProtocolRoutes protocolRoutes = new ProtocolRoutes(name, p.getPathTemplate());
                protocols.put(name, protocolRoutes);
                app.routes().add(protocolRoutes);
            }
        });

        // Published only after the routes above are registered.
        this.latest = latest;
    }

    public void remove() {
        app.routes().remove(this);
        protocols.values().forEach(app.routes()::remove);
    }

    @Override
    public boolean match(String path, Map<String, String> variables) {
        // The bare base path matches even when the template does not, ignoring case: base '/api'
        // matches a request for '/API'.
        if(path.equalsIgnoreCase(basePath)) {
            return true;
        }
        return getPathTemplate().match(path, variables);
    }

    @Override
    public Route matchNested(String method, String path, Map<String, Object> in, Map<String, String> out) {
        // The volatile is read once, so a single match uses one API even if accept runs at the
        // same time.
        ApiImpl api = latest;
        if(null == api) {
            return null;
        }
        // A request for exactly the base path, for example '/api', is matched against the API's
        // routes as '/api/'; a path already ending in '/' is left as it is.
        if(path.equalsIgnoreCase(basePath) && !path.endsWith("/")) {
            path = path + "/";
        }
        return api.getRoutes().match(method, path, in, out);
    }

    @Override
    public Object getSource() {
        return "jmms";
    }

    @Override
    public String getMethod() {
        return "*";
    }

    @Override
    public PathTemplate getPathTemplate() {
        return pathTemplate;
    }

    /**
     * Routes of a single protocol, resolved against the latest api.
     */
    class ProtocolRoutes extends AbstractNestedRoute implements NestedRoute {

        private final String        name;
        private final PathTemplate  pathTemplate;

        ProtocolRoutes(String name, PathTemplate pathTemplate) {
            this.name = name;
            this.pathTemplate = pathTemplate;
        }

        @Override
        public Route matchNested(String method, String path, Map<String, Object> in, Map<String, String> out) {
            if(null == latest) {
                return null;
            }
            // The protocol is looked up by name on each request, so it follows the latest API; a
            // name missing from that API yields no match.
            ApiImpl.Protocol protocol = latest.getProtocol(name);
            if(null == protocol) {
                return null;
            }
            return protocol.getRoutes().match(method, path, in, out);
        }

        @Override
        public boolean isCheckAmbiguity() {
            return false;
        }

        @Override
        public Object getSource() {
            return "jmms protocol: " + name;
        }

        @Override
        public String getMethod() {
            return "*";
        }

        @Override
        public PathTemplate getPathTemplate() {
            return pathTemplate;
        }
    }//:ProtocolRoutes

}
