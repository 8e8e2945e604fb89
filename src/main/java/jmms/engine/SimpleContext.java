/*
 * A per-read context that carries the plugins, a map of named attributes and the current update
 * strategy, which starts at DEFAULT.
 */
package jmms.engine;

import java.util.HashMap;
import java.util.Map;

public class SimpleContext implements Context {

    private final Plugins             plugins;
    private final Map<String, Object> attributes = new HashMap<>();

    private UpdateStrategy updateStrategy = UpdateStrategy.DEFAULT;

    public SimpleContext(Plugins plugins) {
        this.plugins = plugins;
    }

    public Plugins plugins() {
        return plugins;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        // The cast is unchecked, so a wrong type fails with ClassCastException at the caller's
        // assignment, not here. An unknown name gives null.
        return (T) attributes.get(name);
    }

    @Override
    public <T> void setAttribute(String name, T value) {
        attributes.put(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeAttribute(String name) {
        return (T) attributes.remove(name);
    }

    @Override
    public UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    @Override
    public void execWithUpdateStrategy(UpdateStrategy strategy, Runnable task) {
        // The old strategy is restored in finally, so nested calls unwind to the outer strategy
        // and a throwing task leaves none behind.
        UpdateStrategy old = updateStrategy;
        updateStrategy = strategy;
        try {
            task.run();
        } finally {
            updateStrategy = old;
        }
    }
}
