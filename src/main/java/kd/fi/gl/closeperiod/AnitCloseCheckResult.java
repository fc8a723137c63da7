/*
 * Is a mutable result holding a pass flag and a message to show.
 */
package kd.fi.gl.closeperiod;

/**
 * 反结账校验结果
 */
public class AnitCloseCheckResult {

    /**
     * A fresh result reads as failed, because success defaults to false, and its message is null
     * until set.
     */
    private boolean success;
    private String resultMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
