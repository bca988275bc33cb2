// Stand-in for the host platform's data objects: a row of an entity type, holding values by
// property name. A basedata value is the referenced id or the referenced object; an x_id property
// shares the value of x. Dotted paths (a.b.c) walk through referenced objects, loading them from
// the store when only the id is held.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.Conv;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (prop.getIdOf() == null) {
                values.put(prop.getName().toLowerCase(), Conv.defaultValue(prop.getKind()));
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    /** The names of the properties set or marked dirty since the object was made. */
    public Set<String> getChangedProperties() {
        return changed;
    }

    void markChanged(String name, boolean dirty) {
        if (dirty) {
            changed.add(baseName(name));
        } else {
            changed.remove(baseName(name));
        }
    }

    private String baseName(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null && prop.getIdOf() != null) {
            return prop.getIdOf().toLowerCase();
        }
        return name.toLowerCase();
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        String key = baseName(name);
        values.put(key, value);
        changed.add(key);
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            Object value = values.get(baseName(name));
            if (prop.getIdOf() != null && value instanceof DynamicObject) {
                return ((DynamicObject) value).get("id");
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String rest = name.substring(dot + 1);
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        if (ref == null) {
            Object head = get(name.substring(0, dot));
            return "id".equalsIgnoreCase(rest) ? head : null;
        }
        return ref.get(rest);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop instanceof BasedataProp && Conv.toLong(value) != 0L) {
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getRefEntity());
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type.getProperty(name) instanceof EntryProp) {
            value = new DynamicObjectCollection();
            values.put(baseName(name), value);
        }
        return (DynamicObjectCollection) value;
    }

    public long getLong(String name) {
        return Conv.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Conv.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Conv.toBoolean(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : Conv.toText(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Conv.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Puts a value read from the store without marking it changed. */
    public void load(String name, Object value) {
        values.put(baseName(name), value);
    }
}
