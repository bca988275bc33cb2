// Stand-in for the host platform's entity metadata: a reference to another entity (basedata);
// its column holds the referenced id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private final String refEntity;

    public BasedataProp(String name, String alias, String refEntity) {
        super(name, alias, "basedata", null);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getComplexType() {
        return MetadataServiceHelper.getDataEntityType(refEntity);
    }
}
