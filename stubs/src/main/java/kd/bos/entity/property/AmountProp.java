// Stand-in for the host platform's entity metadata: an amount property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name, String alias) {
        super(name, alias, "amount", null);
    }
}
