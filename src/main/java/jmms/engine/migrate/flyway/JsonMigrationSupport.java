/*
 * Supplies the JSON/YAML migration resolver to Flyway, but only when such scripts exist.
 * getResolvers scans every file under the configured migration name and keeps those ending in
 * .json, .yml or .yaml. If any are found, it returns a one-element list holding a resolver built
 * from them and the app's placeholder resolver; otherwise it returns null.
 */
package jmms.engine.migrate.flyway;

import java.util.ArrayList;
import java.util.List;

import jmms.core.MetaResource;
import jmms.engine.Config;
import jmms.engine.migrate.FlywayMigrationSupport;

import leap.core.AppConfig;
import leap.core.annotation.Inject;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.resource.Resource;
import leap.lang.text.PlaceholderResolver;
import leap.orm.OrmContext;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.resolver.MigrationResolver;

public class JsonMigrationSupport implements FlywayMigrationSupport {

    /**
     * Both injected fields must be set before getResolvers is called.
     */
    @Inject
    protected Config          cfg;
    @Inject
    protected AppConfig       appConfig;

    @Override
    public List<MigrationResolver> getResolvers(OrmContext oc, Flyway flyway) {
        List<MetaResource> jsonOrYamlScripts = scanJsonOrYamlMigrationScripts();
        if(!jsonOrYamlScripts.isEmpty()) {
            return New.arrayList(newJsonMigrationResolver(flyway, oc, appConfig.getPlaceholderResolver(), jsonOrYamlScripts));
        }
        // When no scripts are found the result is null, not an empty list.
        return null;
    }

    protected List<MetaResource> scanJsonOrYamlMigrationScripts() {
        List<MetaResource> resources = new ArrayList<>();
        for(MetaResource mr : cfg.getResources(cfg.getMigrationName() + "/**/*")){
            Resource resource = mr.getReal();
            String filename = resource.getFilename();
            if(Strings.endsWith(filename, ".json") || Strings.endsWith(filename, ".yml") || Strings.endsWith(filename, ".yaml")) {
                resources.add(mr);
            }
        }
        return resources;
    }

    /**
     * Factory hook: a subclass can override it to return a different resolver for the same
     * resources.
     */
    protected MigrationResolver newJsonMigrationResolver(Flyway flyway, OrmContext oc, PlaceholderResolver pr, List<MetaResource> resources) {
        return new JsonMigrationResolver520(flyway, oc, pr, resources);
    }
}
