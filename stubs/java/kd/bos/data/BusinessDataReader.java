// Stand-in for the platform's business data reader: loads the references that hold only an id.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORMStore;

public class BusinessDataReader {

    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        DynamicObject[] all = new DynamicObject[objs.length];
        System.arraycopy(objs, 0, all, 0, objs.length);
        ORMStore.loadReferences(all);
    }
}
