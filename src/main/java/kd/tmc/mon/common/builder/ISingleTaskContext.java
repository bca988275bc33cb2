package kd.tmc.mon.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * The context a value handle evaluates in: the entity its bills are of.
 */
public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
