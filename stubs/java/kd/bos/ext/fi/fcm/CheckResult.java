// Stand-in for the platform's result of a period-close check: success and messages.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    private boolean success;
    private List<String> messages = new ArrayList<>();

    public boolean getIsSuccess() {
        return success;
    }

    public void setIsSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
