// Stand-in for the host platform's save service over the H2 store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;

public class SaveServiceHelper {
    /** Inserts each object; a zero id gets a new one, a stored row of the same id is replaced. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
    }

    /** Writes only the properties set or marked dirty on each object. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.update(object);
        }
    }
}
