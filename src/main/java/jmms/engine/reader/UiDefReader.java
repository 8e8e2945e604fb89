/*
 * Reads input and meaning definitions from map files into the api. Inputs pass through three steps
 * in order: names default to their keys, each is merged into the api by key, then types and
 * aliases are filled and registered.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaInput;
import jmms.core.model.MetaMeaning;
import jmms.engine.Utils;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.resource.Resource;

public class UiDefReader extends AbstractReader {

    @Inject
    protected BeanFactory factory;

    public void readInputs(MetaApi api, Resource resource) {
        Map<String, MetaInput> map = decodeMap(resource, MetaInput.class);
        if(null == map) {
            return;
        }

        map.forEach((key, input) -> {
            if(Strings.isEmpty(input.getName())) {
                input.setName(key);
            }
            processMatchable(input);
        });

        map.forEach((name, input) -> {
            // A key already present extends the existing input instead of replacing it; new keys
            // are inserted directly.
            MetaInput exists = api.getInput(name);
            if(null == exists) {
                api.getInputs().put(name, input);
            } else {
                exists.applyExtension(input);
            }
        });

        map.values().forEach(input -> {
            // The type defaults to the input's own name.
            if(Strings.isEmpty(input.getType())) {
                input.setType(input.getName());
            }
            // Each alias maps to the decoded input itself, even when its key was merged into an
            // existing one; an alias already taken by any input or alias throws.
            if(!Arrays2.isEmpty(input.getAlias())) {
                Utils.exec(input, () -> {
                    for(String alias : input.getAlias()) {
                        if(null != api.getInput(alias)) {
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
        if(null == map) {
            return;
        }

        map.forEach((key, val) -> {
            if(Strings.isEmpty(val.getName())) {
                val.setName(key);
            }
        });

        // putAll replaces any meaning stored under the same key, so a later file wins, unlike
        // inputs, which are extended.
        api.getMeanings().putAll(map);
    }
}
