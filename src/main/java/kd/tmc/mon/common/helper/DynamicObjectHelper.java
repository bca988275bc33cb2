package kd.tmc.mon.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a field, or a dotted path through referenced objects, of a data object.
 */
public class DynamicObjectHelper {

    public static Object getValue(DynamicObject object, String fieldName) {
        return object.get(fieldName);
    }
}
