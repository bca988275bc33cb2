package kd.tmc.mon.common.enums;

/**
 * How a calculator applies journal amounts to the day balances: add them, take them back, or
 * (resync) rebuild from them.
 */
public enum CalculationsEnum {
    Add,
    Sub,
    None
}
