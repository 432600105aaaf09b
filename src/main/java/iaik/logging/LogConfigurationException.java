/*
 * Unchecked exception for logging that cannot be set up; LogFactory wraps every failure to
 * instantiate a factory class in it, keeping the cause.
 */
package iaik.logging;

/**
 * Thrown if the logging cannot be configured. It is unchecked, since logs are
 * obtained in field initializers.
 */
public class LogConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public LogConfigurationException() {
        super();
    }

    /**
     * @param message the detail message
     * @param cause the wrapped exception
     */
    public LogConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
