/*
 * Checks that subtracting a movement on a date with no stored balance row leaves the balance table
 * as it was. The check runs for each of DiffCalBalance, ManulaCalBalance and InitCalBalance.
 */
package kd.tmc.mon.business.calbalance;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.enums.CalculationsEnum;

class CalBalanceTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void subOnAKeyNotStoredChangesNothing() {
        insert("t_mon_accountbalance", "fid", 5L, "forg", ORG, "fbankaccount", ACCT, "fcurrency", CNY,
                "fbookdate", day("2026-03-03"), "fdaybalance", new BigDecimal("100"), "famount", new BigDecimal("100"));
        for (AbstractCalBalance cal : Arrays.asList(new DiffCalBalance(), new ManulaCalBalance(), new InitCalBalance())) {
            AccountBalanceMode missing = new AccountBalanceMode();
            missing.setOrgId(ORG);
            missing.setBankAccount(ACCT);
            missing.setCurrency(CNY);
            missing.setBookDate(day("2026-03-02"));
            missing.setDebitAmount(new BigDecimal("40"));
            missing.setAmount(new BigDecimal("40"));
            List<AccountBalanceMode> list = Arrays.asList(missing);
            // InitCalBalance is fed through initAccountMap and the other two through
            // updataAccountMap; saveAccounts then persists whatever each one built.
            if (cal instanceof InitCalBalance) {
                ((InitCalBalance) cal).initAccountMap(list, CalculationsEnum.Sub);
            } else {
                cal.updataAccountMap(list, CalculationsEnum.Sub);
            }
            cal.saveAccounts();

            // The 03-03 row keeps the 100/100 it was inserted with, and no row appears for 03-02.
            // The class name in the message tells which calculator failed.
            assertEquals("100/100", bal(ACCT, day("2026-03-03")), cal.getClass().getSimpleName());
            assertNull(bal(ACCT, day("2026-03-02")), cal.getClass().getSimpleName());
        }
    }
}
