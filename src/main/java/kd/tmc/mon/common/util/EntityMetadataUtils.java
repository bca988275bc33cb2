package kd.tmc.mon.common.util;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Tells header fields from entry fields of an entity.
 */
public class EntityMetadataUtils {

    public static boolean containsEntryField(MainEntityType entityType, Collection<String> fieldNames) {
        for (String fieldName : fieldNames) {
            if (isEntryField(entityType, fieldName)) {
                return true;
            }
        }
        return false;
    }

    /** True when the field is not on the header but on the entity's entry rows. */
    public static boolean isEntryField(MainEntityType entityType, String fieldName) {
        EntryProp entryProp = getEntryProp(entityType);
        return entityType.getProperty(fieldName) == null && entryProp != null
                && entryProp.getDynamicCollectionItemPropertyType().getProperty(fieldName) != null;
    }

    /** The entity's entry property, or null when it has none. */
    public static EntryProp getEntryProp(MainEntityType entityType) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp && "entry".equals(((EntryProp) property).getKind())) {
                return (EntryProp) property;
            }
        }
        return null;
    }
}
