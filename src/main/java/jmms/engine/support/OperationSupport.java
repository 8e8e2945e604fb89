/*
 * Lets a restd-generated route take over a route that already exists with the same HTTP method and
 * path. The existing route is then disabled and tagged with this support. The restd route is
 * enabled, and its action becomes the existing action, wrapped in a CombinedAction when restd also
 * had an action of its own. The wrapper keeps the existing action's arguments and adds to them the
 * validators of same-named restd arguments, and it copies restd's extensions onto the existing
 * action.
 */
package jmms.engine.support;

import java.util.ArrayList;
import java.util.List;

import leap.core.annotation.Inject;
import leap.lang.Builders;
import leap.lang.Strings;
import leap.web.App;
import leap.web.action.Action;
import leap.web.action.ActionWrapper;
import leap.web.action.Argument;
import leap.web.action.ArgumentBuilder;
import leap.web.action.ArgumentValidator;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdOperationSupport;
import leap.web.route.Route;
import leap.web.route.RouteBuilder;
import leap.web.route.Routes;

/**
 * 替换已存在的动作.
 */
public class OperationSupport implements RestdOperationSupport {

    @Inject
    private App app;

    /**
     * The checks run in order and stop at the first match. The first looks in the container routes
     * with the base path stripped, then in the app routes with the full path. The last looks in
     * the app routes with the base path stripped, only when a base path exists and the container
     * routes differ from the app routes.
     */
    public boolean isOperationExists(RestdContext context, RouteBuilder r) {

        String basePath = context.getApi().getBasePath();
        Routes routes = context.getApiConfig().getContainerRoutes();

        /**
         * 1 example: /api/v3/data/Book
         * 2 example: /data/Book
         */
        if(routes != app.routes() && doCheckOperationExists(context, r, routes, basePath, true)) {
            return true;
        }

        /**
         * example: /data/Book
         */
        if(doCheckOperationExists(context, r, app.routes(), basePath, false)){
            return true;
        }

        /**
         * example: /api/v2/data/Book
         */
        if(!Strings.isEmpty(basePath) && routes != app.routes() && doCheckOperationExists(context, r, app.routes(), basePath, true)) {
            return true;
        }

        return false;
    }

    protected boolean doCheckOperationExists(RestdContext context, RouteBuilder r, Routes routes, String basePath, boolean withoutBasePath) {
        String verb = r.getMethod();
        String path = r.getPathTemplate().getTemplate();
        // Example: a restd template /api/v3/data/Book with base path /api/v3 is matched as
        // /data/Book when withoutBasePath is true.
        String fullPath = withoutBasePath ? Strings.removeStart(path, basePath) : path;

        for(Route route : routes) {
            //跳过已禁用且未被覆盖过的路由
            if(!(route.isEnabled() || null != route.getExtension(OperationSupport.class))){
                continue;
            }
            if(route.getPathTemplate().getTemplate().equals(fullPath) && Strings.equalsIgnoreCase(route.getMethod(), verb)){

                Action action = route.getAction();
                // Unwrapping keeps a route that was already combined from being wrapped a second
                // time.
                if(action instanceof CombinedAction){
                    action = ((CombinedAction)action).getAction();
                }

                Action replacedAction;
                if(null == r.getAction()){
                    replacedAction = action;
                }else{
                    replacedAction = new CombinedAction(action, r.getAction());
                }

                //激活restd的路由
                r.setEnabled(true);
                r.setAction(replacedAction);

                //同时禁用原有的，避免重复
                route.setEnabled(false);
                // The extension marks this route as taken over, which keeps it in the loop's
                // candidates on later checks.
                route.setExtension(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the existing action but exposes a merged argument array built once at
     * construction.
     */
    protected static final class CombinedAction extends ActionWrapper {

        private final Argument[] arguments;

        public CombinedAction(Action action, Action replaced) {
            super(action);
            // This copies onto the wrapped action itself, so its extension map is changed in place
            // and keeps restd's entries.
            action.getExtensions().putAll(replaced.getExtensions());

            this.arguments = combineArguments(replaced);
        }

        public Action getAction() {
            return action;
        }

        @Override
        public Argument[] getArguments() {
            return arguments;
        }

        /**
         * Keeps the wrapped action's arguments in their order. Restd arguments with no same-named
         * counterpart are dropped. A matched argument keeps its own validators, unless
         * removeValidators is overridden, and gets the restd validators added after them.
         */
        protected Argument[] combineArguments(Action replaced) {
            List<ArgumentBuilder> list = new ArrayList<>();
            for(Argument argument : action.getArguments()) {
                ArgumentBuilder combined = new ArgumentBuilder(argument);

                Argument matched = matches(replaced, argument);
                if(null != matched) {
                    removeValidators(combined);
                    for(ArgumentValidator av : matched.getValidators()){
                        combined.addValidator(av);
                    }
                }
                list.add(combined);
            }
            return Builders.buildArray(list, new Argument[list.size()]);
        }

        /**
         * A hook for subclasses to drop the existing validators before the matched ones are added.
         */
        protected void removeValidators(ArgumentBuilder builder) {
            //默认不移除任何校验器
        }

        protected Argument matches(Action replaced, Argument argument) {
            for(Argument ra : replaced.getArguments()){
                // Names are compared case-sensitively, and the first restd argument with that name
                // wins.
                if(ra.getName().equals(argument.getName()))
                    return ra;
            }
            return null;
        }

    }
}
