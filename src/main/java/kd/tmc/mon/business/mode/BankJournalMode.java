/*
 * Declares an empty type with no fields or methods.
 */
package kd.tmc.mon.business.mode;

public class BankJournalMode {
}
