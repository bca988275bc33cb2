package kd.tmc.mon.common.helper;

/**
 * Extension settings of the monitor.
 */
public class ExtendConfigHelper {

    /** The system property that switches the account balance report to the balance model. */
    public static final String BALANCE_MODEL = "tmc.mon.useBalanceModel";

    /** Whether the account balance report reads the cashier's balance model; off unless set. */
    public static boolean useBalanceModel() {
        return Boolean.parseBoolean(System.getProperty(BALANCE_MODEL, "false"));
    }
}
