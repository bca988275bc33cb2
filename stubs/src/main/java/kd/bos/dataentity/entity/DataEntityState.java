// Stand-in for the host platform's data objects: marks properties dirty so that an update writes
// them.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public void setDirty(IDataEntityProperty property, boolean dirty) {
        owner.markChanged(property.getName(), dirty);
    }
}
