/*
 * Checks that BankJournalCopyConverter turns a cashier bank journal into a mon_bankjournal object
 * under a fresh id. The copy keeps the source id and copies the bill number, creator, account,
 * date, debit, opposite account and description.
 */
package kd.tmc.mon.business.convert;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BankJournalCopyConverterTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void convertToTargetBillCopiesMappedFieldsUnderANewId() {
        journal(1, DAY1, "100.5", "0");
        set("t_cas_bankjournal", 1, "fcreator", 77L);
        set("t_cas_bankjournal", 1, "fdescription", "rent");

        DynamicObject copy = new BankJournalCopyConverter().convertToTargetBill(cas(1L).get(0));

        assertEquals("mon_bankjournal", copy.getDataEntityType().getName());
        // The copy gets its own id while bankjournalid keeps the source's 1. J1 and OPP1 are the
        // values journal(1, …) writes.
        assertTrue(copy.getLong("id") > 1L);
        assertEquals(1L, copy.getLong("bankjournalid"));
        assertEquals("J1", copy.getString("bankjounalbillno"));
        assertEquals(77L, copy.getLong("creator_id"));
        assertEquals(ACCT, copy.getLong("accountbank"));
        assertEquals(DAY1, copy.getDate("bookdate"));
        // The debit 100.5 reads back as the string "100.50".
        assertEquals("100.50", copy.getString("debitamount"));
        assertEquals("OPP1", copy.getString("oppacctnumber"));
        assertEquals("rent", copy.getString("description"));
    }
}
