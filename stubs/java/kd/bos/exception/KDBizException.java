package kd.bos.exception;

// Stand-in for the platform's business exception.
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args.length == 0 ? new Object[] { String.valueOf(cause) } : args), cause);
    }
}
