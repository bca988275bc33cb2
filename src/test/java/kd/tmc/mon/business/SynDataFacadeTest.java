/*
 * Checks the bank journal sync facade against real store rows. Each test writes cashier journals
 * and opening balances through the fixture, calls one facade method and reads back the saved day
 * balances. Each balance is shown as "daybalance/amount": the balance carried into the day, then
 * that balance plus the day's debits minus its credits.
 */
package kd.tmc.mon.business;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.business.task.BankJournalHelper;
import kd.tmc.mon.business.task.SynDataFacade;

class SynDataFacadeTest {

    @BeforeEach
    void setUp() {
        // Empties every table before each test, so no test sees rows left by another.
        reset();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares with compareTo so that scale is ignored: 100 and 100.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void addBankJournalSavesMonitorJournalsAndMovesDayBalances() {
        journal(1, day("2026-03-02"), "100", "0");
        journal(2, day("2026-03-03"), "0", "30");
        List<DynamicObject> journals = BankJournalHelper.casFetch(new QFilter("id", "in", Arrays.asList(1L, 2L)));

        SynDataFacade.addBankJournal(journals);

        assertEquals(2, QueryServiceHelper.query("mon_bankjournal", "id", null).size());
        // The debit of 100 on the first journal day opens at 0 and closes at 100; the next day
        // opens at 100, takes the credit of 30 and closes at 70.
        DynamicObject first = balance(day("2026-03-02"));
        assertAmount("0", first.getBigDecimal("daybalance"));
        assertAmount("100", first.getBigDecimal("amount"));
        DynamicObject second = balance(day("2026-03-03"));
        assertAmount("100", second.getBigDecimal("daybalance"));
        assertAmount("30", second.getBigDecimal("creditamount"));
        assertAmount("70", second.getBigDecimal("amount"));
    }

    @Test
    void addBankJournalOfSeveralPagesKeepsEveryPage() {
        // ten pages; a plan makes every page scan the journal list that all pages append to
        plan(ORG, "", "", "", 1);
        List<Long> ids = new ArrayList<>();
        for (long i = 1; i <= 1000; i++) {
            // i % 5 spreads the thousand journals evenly over five days, 200 per day, each with a
            // debit of 1.
            journal(i, day("2026-03-0" + (1 + i % 5)), "1", "0");
            ids.add(i);
        }

        SynDataFacade.addBankJournal(cas(ids.toArray(new Long[0])));

        assertEquals(1000, monCount());
        for (int d = 0; d < 5; d++) {
            // Day d+1 opens with all earlier days' debits: the third day (d = 2) reads "400/600".
            assertEquals(200 * d + "/" + 200 * (d + 1), bal(ACCT, day("2026-03-0" + (d + 1))));
        }
    }

    @Test
    void aFailedPageReachesTheCallerAndItsBalancesAreNotSaved() {
        // a plan condition that does not parse fails every page
        plan(ORG, "debitamount >", "", "", 1);
        opening(1, DAY1, "1000");
        journal(1, day("2026-03-02"), "100", "0");
        // The failure reaches the caller as an IllegalStateException, and no balance of that page
        // is saved.
        assertThrows(IllegalStateException.class, () -> SynDataFacade.addBankJournal(cas(1L)));
        assertNull(bal(ACCT, day("2026-03-02")));
        assertThrows(IllegalStateException.class, SynDataFacade::allSynBanJournalData);
        // A full resync fails the same way and leaves no opening row for the day before the period
        // start.
        assertNull(bal(ACCT, day("2026-02-28")));
    }

    @Test
    void deleteBankJournalMovesBalancesBackAndDropsItsMonitorJournal() {
        journal(1, day("2026-03-02"), "100", "0");
        journal(2, day("2026-03-03"), "0", "30");
        journal(3, day("2026-03-04"), "5", "0");
        SynDataFacade.addBankJournal(cas(1L, 2L, 3L));

        SynDataFacade.deleteBankJournal(cas(2L));

        // Removing the credit of 30 lifts the later days back: the day it was on becomes 100/100
        // and the next day 100/105.
        assertEquals("0/100", bal(ACCT, day("2026-03-02")));
        assertEquals("100/100", bal(ACCT, day("2026-03-03")));
        assertEquals("100/105", bal(ACCT, day("2026-03-04")));
        assertNull(mon(2));
        assertEquals(2, monCount());
    }

    @Test
    void addMonulaBankJournalCountsRepeatedIdsOnceAndAnEarlierPaymentLowersLaterDays() {
        journal(1, day("2026-03-02"), "0", "30");
        journal(2, day("2026-03-03"), "20", "0");

        // Journal 2 is passed in both calls but counted once; the payment of 30 added on the
        // earlier day then lowers the later day to open at -30 and close at -10.
        SynDataFacade.addMonulaBankJournal(Arrays.asList(2L));
        SynDataFacade.addMonulaBankJournal(Arrays.asList(1L, 2L));

        assertEquals("0/-30", bal(ACCT, day("2026-03-02")));
        assertEquals("-30/-10", bal(ACCT, day("2026-03-03")));
        assertEquals(2, monCount());
    }

    @Test
    void deleteMonulaBankJournalMovesLaterDaysBack() {
        journal(1, day("2026-03-02"), "0", "30");
        journal(2, day("2026-03-03"), "20", "0");
        SynDataFacade.addMonulaBankJournal(Arrays.asList(1L, 2L));

        SynDataFacade.deleteMonulaBankJournal(Arrays.asList(1L));

        // The deleted payment's day keeps a row, now reading 0/0, and the later day opens at 0
        // again.
        assertEquals("0/0", bal(ACCT, day("2026-03-02")));
        assertEquals("0/20", bal(ACCT, day("2026-03-03")));
        assertNull(mon(1));
        assertNotNull(mon(2));
    }

    @Test
    void initAccountBalanceSetsTheDayBeforeTheStartAndDeinitTakesItBack() {
        opening(1, DAY1, "1000");
        opening(2, ACCT2, day("2026-03-05"), "500", false);
        journal(1, day("2026-03-02"), "100", "0");
        SynDataFacade.addBankJournal(cas(1L));

        SynDataFacade.initAccountBalance(Arrays.asList(1L, 2L));
        // The opening of 1000 lands on the day before the period starts, and the journal day after
        // it closes at 1000 + 100.
        assertEquals("1000/1000", bal(ACCT, day("2026-02-28")));
        assertEquals("1000/1100", bal(ACCT, day("2026-03-02")));
        // not finished: not loaded
        assertNull(bal(ACCT2, day("2026-03-04")));

        SynDataFacade.deinitAccountBalance(Arrays.asList(1L, 2L));
        // Deinit takes the 1000 back out but keeps the rows, so the journal's 100 remains on its
        // day.
        assertEquals("0/0", bal(ACCT, day("2026-02-28")));
        assertEquals("0/100", bal(ACCT, day("2026-03-02")));
        assertNull(bal(ACCT2, day("2026-03-04")));
    }
}
