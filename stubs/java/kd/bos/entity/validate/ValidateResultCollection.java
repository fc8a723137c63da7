// Stand-in for the platform's validator results of an operation; the error ids are those of their errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public HashSet<Object> getErrorPkIds() {
        HashSet<Object> ids = new HashSet<>();
        errors.forEach(r -> r.getAllErrorInfo().forEach(e -> ids.add(e.getPkValue())));
        return ids;
    }
}
