// Stand-in for the host platform's entity metadata: a plain property. Its kind (text, int, long,
// amount, decimal, date, boolean, basedata, mulbasedata, entry) decides its column type and the
// type of its values.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String kind;
    /** For an x_id property: the name of the basedata property x whose value it shares. */
    private final String idOf;

    public DynamicProperty(String name, String alias, String kind, String idOf) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.idOf = idOf;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getKind() {
        return kind;
    }

    public String getIdOf() {
        return idOf;
    }
}
