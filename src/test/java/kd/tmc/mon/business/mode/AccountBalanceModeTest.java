/*
 * Checks AccountBalanceMode's arithmetic linking a day's opening balance, its debit and credit,
 * and its closing amount. It runs in both directions and in the forms that take another mode's
 * movement.
 */
package kd.tmc.mon.business.mode;

import static kd.tmc.mon.business.StoreFixture.reset;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountBalanceModeTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    private static AccountBalanceMode mode(String debit, String credit) {
        AccountBalanceMode mode = new AccountBalanceMode();
        mode.setDebitAmount(new BigDecimal(debit));
        mode.setCreditAmount(new BigDecimal(credit));
        return mode;
    }

    @Test
    void balanceIdentitiesRoundTripAndTheModeArgumentForms() {
        AccountBalanceMode mode = mode("30", "10");
        AccountBalanceMode other = mode("5", "20");
        mode.setDayBalance(new BigDecimal("100"));
        // from the day balance: 100 + 30 - 10, and 100 + 5 - 20 (amount still 0)
        assertEquals("120", mode.getCalAmount().toPlainString());
        // The form with an argument applies the other mode's debit and credit to this mode's own
        // base.
        assertEquals("85", mode.getCalDayBalance(other).toPlainString());

        mode.setAmount(new BigDecimal("120"));
        // The day balance 7 plays no part in either result below; both derive from the amount 120.
        mode.setDayBalance(new BigDecimal("7"));
        // from the amount: 120 - 30 + 10, and 120 + 5 - 20
        assertEquals("100", mode.getCalDayBalance().toPlainString());
        assertEquals("105", mode.getCalAmount(other).toPlainString());
    }
}
