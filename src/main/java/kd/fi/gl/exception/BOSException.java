package kd.fi.gl.exception;

/**
 * Wraps a checked exception met while working with platform objects.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
