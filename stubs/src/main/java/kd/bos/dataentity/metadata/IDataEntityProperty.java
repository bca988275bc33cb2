// Stand-in for the host platform's entity metadata: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The property's column; blank for a property with no column. */
    String getAlias();
}
