/*
 * Unchecked deployment failure that carries a structured error; the constructors that take only a
 * message file it under the UNEXPECTED_ERROR code.
 */
package jmms.engine.api;

public class ApiDeployException extends RuntimeException {

    public static final String UNEXPECTED_ERROR = "unexpected_error";

    private final leap.lang.Error error;

    public ApiDeployException(String message) {
        this(new leap.lang.Error(UNEXPECTED_ERROR, message, null));
    }

    public ApiDeployException(String message, Throwable cause) {
        this(new leap.lang.Error(UNEXPECTED_ERROR, message, cause));
    }

    /**
     * The exception's message and cause are read from the error, so the two message constructors
     * above keep their cause too.
     */
    public ApiDeployException(leap.lang.Error error) {
        super(error.getMessage(), error.getCause());
        this.error = error;
    }

    public leap.lang.Error getError() {
        return error;
    }

}
