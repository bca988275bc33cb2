/*
 * Declares the source and target entity keys a converter uses.
 */
package kd.tmc.mon.business.convert;

public interface IBillConverter {
    String getSourceEntityKey();

    String getTargetEntityKey();

}
