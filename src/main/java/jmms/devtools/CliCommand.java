/*
 * Immutable record of one registered command: the type its JSON params are converted to, whether
 * params must be present, and the handler that CliCommander invokes with the converted value.
 */
package jmms.devtools;

public class CliCommand {

    private final Class                   paramsType;
    private final boolean                 paramsRequired;
    private final CliCommander.Function handler;

    public CliCommand(Class<?> paramsType, boolean paramsRequired, CliCommander.Function<?, ?> handler) {
        this.paramsType = paramsType;
        this.paramsRequired = paramsRequired;
        this.handler = handler;
    }

    public Class<?> getParamsType() {
        return paramsType;
    }

    public boolean isParamsRequired() {
        return paramsRequired;
    }

    public CliCommander.Function<Object, Object> getHandler() {
        return handler;
    }
}
