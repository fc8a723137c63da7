// Stand-in for the platform's save service: inserts or updates the objects and their entry rows (kd.bos.orm.ORMStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORMStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        ORMStore.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        ORMStore.save(objs);
    }
}
