// Stand-in for the host platform's business data service: whole objects from the H2 store.
// Referenced objects are read when a path or getDynamicObject reaches them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Conv;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (Long id : Store.ids(type, filters)) {
            objects.add(Store.load(type, id));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(MetadataServiceHelper.getDataEntityType(entity), Conv.toLong(pk));
    }
}
