/*
 * Tests a full resync of monitor data from the cashier's journals, run by the scheduled task, by
 * the upgrade service and by SynDataFacade. Full runs rebuild balances from the org's opening
 * balance and replace the monitor journals, dropping stale rows. A narrowed resync touches only
 * one account from a given day on.
 */
package kd.tmc.mon.business.task;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.UpgradeResult;

class ResyncTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Opening 1000 for a period from 03-01, a journal before it, three after it, one of an org
     * without an opening, and stale monitor rows.
     */
    private static void seed() {
        opening(1, DAY1, "1000");
        journal(1, day("2026-02-20"), "500", "0");
        journal(2, day("2026-03-02"), "100", "0");
        journal(3, day("2026-03-03"), "0", "20");
        journal(4, day("2026-03-03"), "0", "10");
        // an org without an opening balance
        journal(5, ACCT2, day("2026-03-02"), "50", "0");
        set("t_cas_bankjournal", 5, "forg", 2L);
        insert("t_mon_accountbalance", "fid", 9L, "fbankaccount", ACCT, "fcurrency", CNY,
                "fbookdate", day("2026-03-05"), "famount", new BigDecimal("7"));
        insert("t_mon_bankjournal", "fid", 9L, "fbankjournalid", 99L);
    }

    private static void assertRebuilt() {
        // The opening 1000 sits on 02-28, the day before the period that starts 03-01.
        assertEquals("1000/1000", bal(ACCT, day("2026-02-28")));
        // before the org's begin date: copied, but no balance
        assertNull(bal(ACCT, day("2026-02-20")));
        // 03-02 opens at 1000 and adds the debit 100; 03-03 takes the credits 20 and 10, going
        // from 1100 to 1070.
        assertEquals("1000/1100", bal(ACCT, day("2026-03-02")));
        assertEquals("1100/1070", bal(ACCT, day("2026-03-03")));
        // The stale balance row on 03-05 and the monitor journal tied to cashier journal 99, which
        // does not exist, are gone.
        assertNull(bal(ACCT, day("2026-03-05")));
        assertNull(mon(99));
        assertNotNull(mon(3));
        // Org 2 has no opening, so its journal 5 is copied without a balance; the count 5 covers
        // journals 1 to 5.
        assertNull(bal(ACCT2, day("2026-03-02")));
        assertEquals(5, monCount());
    }

    @Test
    void scheduledTaskRebuildsBalancesAndMonitorJournals() throws Exception {
        seed();
        new BankJournalSynCalculationTask().execute(RequestContext.get(), new HashMap<>());
        assertRebuilt();
        // daytradenum counts each day's journals: one on 03-02 and two on 03-03.
        assertEquals(1, balance(day("2026-03-02")).getInt("daytradenum"));
        assertEquals(2, balance(day("2026-03-03")).getInt("daytradenum"));
    }

    @Test
    void upgradeServiceResyncsOnItsNamedThread() throws Exception {
        seed();
        UpgradeResult result = new SynBankJournalUpdateService().beforeExecuteSqlWithResult("1", "1", "tmc", "a.sql");
        // The service returns a successful result at level warning. The rebuild runs on a thread
        // named after the service class, which is joined before asserting.
        assertEquals("warning", result.getEl());
        assertTrue(result.isSuccess());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(SynBankJournalUpdateService.class.getName())) {
                thread.join();
            }
        }
        assertRebuilt();
    }

    @Test
    void filteredResyncRebuildsThatAccountFromThatDayOnly() {
        opening(1, DAY1, "1000");
        journal(2, day("2026-03-02"), "100", "0");
        journal(3, day("2026-03-03"), "0", "30");
        journal(4, ACCT2, day("2026-03-03"), "50", "0");
        SynDataFacade.allSynBanJournalData();
        // Monitor journal 2's id, to show later that rows dated before the start day are left in
        // place.
        long kept = mon(2).getLong("id");
        // new in the cashier: in the range, before it, and on the other account
        journal(5, day("2026-03-04"), "10", "0");
        journal(6, day("2026-03-01"), "1", "0");
        journal(7, ACCT2, day("2026-03-04"), "7", "0");

        SynDataFacade.synBanJournalData(new Long[]{ORG}, new Long[]{ACCT}, day("2026-03-03"));

        assertEquals("1000/1000", bal(ACCT, day("2026-02-28")));
        // Journal 6 is dated before 03-03, so it is neither copied nor given a balance.
        assertNull(bal(ACCT, day("2026-03-01")));
        assertEquals("1000/1100", bal(ACCT, day("2026-03-02")));
        assertEquals("1100/1070", bal(ACCT, day("2026-03-03")));
        // Journal 5 is picked up and carries the balance from 1070 to 1080.
        assertEquals("1070/1080", bal(ACCT, day("2026-03-04")));
        // ACCT2 keeps the 0/50 of the full sync, and its new journal 7 stays unsynced.
        assertEquals("0/50", bal(ACCT2, day("2026-03-03")));
        assertNull(bal(ACCT2, day("2026-03-04")));
        assertEquals(kept, mon(2).getLong("id"));
        assertNotNull(mon(3));
        assertNotNull(mon(5));
        assertNull(mon(6));
        assertNull(mon(7));
        // Monitor journals 2, 3, 4 and 5.
        assertEquals(4, monCount());
    }
}
