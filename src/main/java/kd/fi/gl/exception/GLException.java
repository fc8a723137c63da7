package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A general-ledger business error: the code's message formatted with the arguments.
 */
public class GLException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
