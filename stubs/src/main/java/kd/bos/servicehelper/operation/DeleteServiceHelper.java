// Stand-in for the host platform's delete service over the H2 store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        return Store.delete(type, Store.ids(type, filters));
    }
}
