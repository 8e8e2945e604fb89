/*
 * Reads input and meaning definitions from the root files "inputs" and "meanings" into the
 * MetaApi, skipping files that are not JSON or YAML. Each file is decoded as a map from name to
 * definition. readInputs names unnamed entries after their key, then stores each one or extends
 * the existing input of that name, and then sets default types and registers aliases. readMeanings
 * names entries the same way and copies them in.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaInput;
import jmms.core.model.MetaMeaning;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.resource.Resource;

public class UIMetaReader extends AbstractReader implements MetaReader {

    @Inject
    protected BeanFactory factory;

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        for (MetaResource resource : source.getRootFiles("inputs")) {
            if (Utils.isJsonOrYaml(resource.getReal())) {
                Utils.exec(resource, () -> readInputs(api, resource.getReal()));
            }
        }

        for (MetaResource resource : source.getRootFiles("meanings")) {
            if (Utils.isJsonOrYaml(resource.getReal())) {
                Utils.exec(resource, () -> readMeanings(api, resource.getReal()));
            }
        }
    }

    public void readInputs(MetaApi api, Resource resource) {
        Map<String, MetaInput> map = decodeMap(resource, MetaInput.class);
        // A null decoded map leaves the API untouched.
        if (null == map) {
            return;
        }

        // The first pass fixes names and runs processMatchable before anything is stored, so both
        // stored inputs and the ones used as extensions are already prepared.
        map.forEach((key, input) -> {
            if (Strings.isEmpty(input.getName())) {
                input.setName(key);
            }

            processMatchable(input);
        });

        map.forEach((name, input) -> {
            MetaInput exists = api.getInput(name);
            if (null == exists) {
                api.getInputs().put(name, input);
            } else {
                // The existing input is extended in place and the decoded object is not stored
                // under that name. The third pass below still iterates over the decoded object, so
                // its aliases map to it.
                exists.applyExtension(input);
            }
        });

        // A missing type defaults to the name, e.g. an input "email" with no type gets type
        // "email". Each alias must not already be a key in the inputs map; the first clash throws,
        // and aliases put before it stay registered.
        map.values().forEach(input -> {
            if (Strings.isEmpty(input.getType())) {
                input.setType(input.getName());
            }

            //alias
            if (!Arrays2.isEmpty(input.getAlias())) {
                Utils.exec(input, () -> {
                    for (String alias : input.getAlias()) {
                        if (api.getInput(alias) != null) {
                            throw new IllegalStateException("The alias '" + alias + "' already exists");
                        }
                        api.getInputs().put(alias, input);
                    }
                });
            }
        });
    }

    public void readMeanings(MetaApi api, Resource resource) {
        Map<String, MetaMeaning> map = decodeMap(resource, MetaMeaning.class);
        if (null == map) {
            return;
        }

        map.forEach((key, val) -> {
            if (Strings.isEmpty(val.getName())) {
                val.setName(key);
            }
        });

        // putAll replaces any meaning already registered under the same key.
        api.getMeanings().putAll(map);
    }

}
