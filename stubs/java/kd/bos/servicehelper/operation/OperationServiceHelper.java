// Stand-in for the platform's operation service: the operations' own work is outside the module, so each run
// is recorded (operation, entity, ids) for the launcher and tests and succeeds on every object.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private static final List<String> EXECUTED = new ArrayList<>();

    /**
     * This stub ignores option, which the platform's operation service reads when it runs the
     * operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            result.getSuccessPkIds().add(data.getPkValue());
        }
        synchronized (EXECUTED) {
            EXECUTED.add(operationKey + " " + entityNumber + " " + result.getSuccessPkIds());
        }
        return result;
    }

    /** The operations run so far, each as "operation entity [ids]". */
    public static List<String> getExecuted() {
        synchronized (EXECUTED) {
            return new ArrayList<>(EXECUTED);
        }
    }

    public static void clear() {
        synchronized (EXECUTED) {
            EXECUTED.clear();
        }
    }
}
