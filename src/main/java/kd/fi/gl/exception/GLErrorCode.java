package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the general ledger.
 */
public class GLErrorCode {

    /**
     * The "%s" message lets GLException pass any text through, e.g. GLException(common, "x") gives
     * "x".
     */
    public static final ErrorCode common = new ErrorCode("gl.common", "%s");

    /**
     * Has no placeholder, so String.format drops any arguments given with this code.
     */
    public static final ErrorCode beginPeriodCantMoreThanEndPeriod = new ErrorCode("gl.beginPeriodCantMoreThanEndPeriod",
            "开始期间不能大于结束期间。");
}
