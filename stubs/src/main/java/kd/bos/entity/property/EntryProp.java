// Stand-in for the host platform's entity metadata: an entry (a collection of rows kept in a
// table of its own, keyed fentryid, with the parent's id in fid and the row number in fseq). The
// same class serves a multi-basedata field, whose rows hold one referenced id each (fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final String table;
    private final DynamicObjectType itemType;

    public EntryProp(String name, String kind, String table, DynamicObjectType itemType) {
        super(name, "", kind, null);
        this.table = table;
        this.itemType = itemType;
    }

    public String getTable() {
        return table;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
