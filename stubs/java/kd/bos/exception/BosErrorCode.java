package kd.bos.exception;

// Stand-in for the platform's error code constants.
public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
