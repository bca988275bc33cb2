package kd.tmc.mon.common.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Computes a value from a bill; the map names the field paths the computation may read.
 */
public interface IGetValueHandle<T> {
    T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill, Object option);
}
