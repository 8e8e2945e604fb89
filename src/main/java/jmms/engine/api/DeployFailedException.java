/*
 * Unchecked exception for a failed deploy that carries a leap.lang.Error; the two string
 * constructors wrap their message and optional cause in an Error tagged UNEXPECTED_ERROR.
 */
package jmms.engine.api;

public class DeployFailedException extends RuntimeException {

    public static final String UNEXPECTED_ERROR = "unexpected_error";

    private final leap.lang.Error error;

    public DeployFailedException(String message) {
        this(new leap.lang.Error(UNEXPECTED_ERROR, message, null));
    }

    public DeployFailedException(String message, Throwable cause) {
        this(new leap.lang.Error(UNEXPECTED_ERROR, message, cause));
    }

    public DeployFailedException(leap.lang.Error error) {
        // The Error's message and cause are passed up, so standard logging and stack traces show
        // them without calling getError().
        super(error.getMessage(), error.getCause());
        this.error = error;
    }

    public leap.lang.Error getError() {
        return error;
    }

}
