package kd.tmc.mon.business;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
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
        reset();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void addBankJournalSavesMonitorJournalsAndMovesDayBalances() {
        journal(1, day("2026-03-02"), "100", "0");
        journal(2, day("2026-03-03"), "0", "30");
        List<DynamicObject> journals = BankJournalHelper.casFetch(new QFilter("id", "in", Arrays.asList(1L, 2L)));

        SynDataFacade.addBankJournal(journals);

        assertEquals(2, QueryServiceHelper.query("mon_bankjournal", "id", null).size());
        DynamicObject first = balance(day("2026-03-02"));
        assertAmount("0", first.getBigDecimal("daybalance"));
        assertAmount("100", first.getBigDecimal("amount"));
        DynamicObject second = balance(day("2026-03-03"));
        assertAmount("100", second.getBigDecimal("daybalance"));
        assertAmount("30", second.getBigDecimal("creditamount"));
        assertAmount("70", second.getBigDecimal("amount"));
    }
}
