/*
 * Builds a new bill of the target entity from a source bill by copying the fields listed in
 * getMapper. In that map, keys are target field names and values are source field names.
 * convertToTargetBill loads both entity metadata, creates the target with a key from DB.genLongId,
 * and copies header fields directly. Entry fields are copied row by row, and each source entry row
 * gets one target row that is shared by all mapped entry fields. The bill is returned without
 * being saved.
 */
package kd.tmc.mon.business.convert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.mon.common.helper.DynamicObjectHelper;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.EntityMetadataUtils;

public abstract class AbstractBillConverter implements IBillConverter {

    /**
     * Keys are target field names and values are source field names.
     */
    public abstract Map<String, String> getMapper();

    public DynamicObject convertToTargetBill(DynamicObject sourceBill) {
        MainEntityType targetDataEntityType =
                MetadataServiceHelper.getDataEntityType(getTargetEntityKey());
        // The primary key is generated from the target table alias before any field is copied.
        long pk = DB.genLongId(targetDataEntityType.getAlias());
        DynamicObject targetBill = new DynamicObject(targetDataEntityType, pk);

        Map<String, String> fieldMapper = getMapper();
        // 源实体元数据
        MainEntityType sourceDataEntityType =
                MetadataServiceHelper.getDataEntityType(getSourceEntityKey());
        // 判断是否包含分录属性
        boolean containsSourceEntry =
                EntityMetadataUtils.containsEntryField(sourceDataEntityType, fieldMapper.values());
        boolean containsTargetEntry =
                EntityMetadataUtils.containsEntryField(targetDataEntityType, fieldMapper.keySet());
        DynamicObjectCollection sourceEntry = null;
        if (containsSourceEntry) {
            sourceEntry = sourceBill
                    .getDynamicObjectCollection(
                            EntityMetadataUtils.getEntryProp(sourceDataEntityType).getName());
        }
        DynamicObjectType targetEntryType = null;
        DynamicObjectCollection targetEntry = null;
        if (containsTargetEntry) {
            String propName = EntityMetadataUtils.getEntryProp(targetDataEntityType).getName();
            targetEntryType = ((EntryProp) targetDataEntityType.getProperty(propName))
                    .getDynamicCollectionItemPropertyType();
            targetEntry = targetBill.getDynamicObjectCollection(propName);
        }

        // 源分录行与目标分录行的对应关系
        Map<DynamicObject, DynamicObject> entryMapper = new HashMap<DynamicObject, DynamicObject>();

        for (Map.Entry<String, String> entry : fieldMapper.entrySet()) {
            String sourceFieldName = entry.getValue();
            String targetFieldName = entry.getKey();
            if (EntityMetadataUtils.isEntryField(sourceDataEntityType, sourceFieldName)) {
                // This loop reads sourceEntry, which is loaded above only when the mapper names a
                // source entry field.
                for (DynamicObject sEntryRow : sourceEntry) {
                    // 目标分录行
                    DynamicObject targetRow = entryMapper.get(sEntryRow);
                    if (MonHelper.isEmpty(targetRow)) {
                        targetRow = new DynamicObject(targetEntryType);
                        // New rows are attached to the bill only when the target has an entry
                        // collection.
                        if (targetEntry != null) {
                            targetEntry.add(targetRow);
                            // seq is set to the collection size right after the add, so it is
                            // 1-based: the first row gets 1 and the second gets 2.
                            targetRow.set("seq", targetEntry.size());
                        }
                        entryMapper.put(sEntryRow, targetRow);
                    }
                    targetRow.set(targetFieldName,
                            DynamicObjectHelper.getValue(sEntryRow, sourceFieldName));
                }
            } else {
                // Header fields are read from the source bill through DynamicObjectHelper.getValue
                // and set on the target under the mapped name.
                targetBill.set(targetFieldName, DynamicObjectHelper.getValue(sourceBill, sourceFieldName));
            }
        }
        return targetBill;
    }
}
