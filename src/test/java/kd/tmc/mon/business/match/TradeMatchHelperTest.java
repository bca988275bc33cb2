/*
 * Tests how SynDataFacade.addBankJournal copies cashier journals into monitor journals. It sets
 * four flags from the org's plan, marks look-alike journals as doubtful and fills payer fields
 * from a source pay bill. The last test calls TradeMatchHelper.getMetchResult directly on an
 * unsaved object.
 */
package kd.tmc.mon.business.match;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mon.business.task.SynDataFacade;

class TradeMatchHelperTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Joins the flags in the order large amount, sensitive, attention, doubt, so "1100" means
     * large and sensitive.
     */
    private static String flags(long casId) {
        DynamicObject mon = mon(casId);
        return mon.getString("islargeamount") + mon.getString("issensitive") + mon.getString("isattention")
                + mon.getString("isdoubt");
    }

    @Test
    void addBankJournalFlagsByTheOrgsPlanAndMarksLookAlikesInTheDayWindow() {
        plan(ORG, "debitamount > 10000", "oppunit == 'Black'", "description == 'watch'", 1);
        journal(1, day("2026-03-02"), "20000", "0");
        set("t_cas_bankjournal", 1, "foppunit", "Black");
        // 2 and 3 look alike one day apart; 4 is two days after 3, outside the window
        for (long i = 2; i <= 4; i++) {
            // Journals 2, 3 and 4 fall on 03-03, 03-04 and 03-06, each a debit of 5.
            journal(i, day(i == 4 ? "2026-03-06" : "2026-03-0" + (i + 1)), "5", "0");
            set("t_cas_bankjournal", i, "foppacctnumber", "OPP");
        }
        set("t_cas_bankjournal", 2, "fdescription", "watch");

        SynDataFacade.addBankJournal(cas(1L, 2L));
        // Journal 1 is large (20000 > 10000) and sensitive (opposite unit Black). Journal 2
        // matches only the attention rule, through its description.
        assertEquals("1100", flags(1));
        assertEquals("0010", flags(2));
        // Journal 3 is compared with journal 2, stored by the first call, one day earlier. Journal
        // 4, two days after 3, matches neither.
        SynDataFacade.addBankJournal(cas(3L, 4L));

        // the earlier monitor journal 2 is marked too
        assertEquals("0011", flags(2));
        assertEquals("0001", flags(3));
        assertEquals("0000", flags(4));
    }

    @Test
    void lookAlikesNeedTheSameOppositeAccountAndTheExactAmount() {
        plan(ORG, "", "", "", 1);
        journal(1, DAY1, "5.25", "0");
        journal(2, DAY1, "5.75", "0");
        journal(3, DAY1, "5.25", "0");
        set("t_cas_bankjournal", 2, "foppacctnumber", "OPP1");
        set("t_cas_bankjournal", 3, "foppacctnumber", null);

        // Empty plan conditions raise no flag. Journal 2 shares journal 1's opposite account OPP1
        // but not the amount. Journal 3 shares the amount 5.25 but has no opposite account, so no
        // pair is doubtful.
        SynDataFacade.addBankJournal(cas(1L, 2L, 3L));

        for (long i = 1; i <= 3; i++) {
            assertEquals("0000", flags(i));
        }
    }

    @Test
    void addBankJournalFillsPayeeFieldsAndInternalFlagFromThePayBill() {
        insert("t_bd_supplier", "fid", 701L, "fname", "Inside", "finternal_company", ORG);
        insert("t_bd_supplier", "fid", 702L, "fname", "Outside");
        for (long i = 1; i <= 2; i++) {
            insert("t_cas_paybill", "fid", 500 + i, "fpaymenttype", 601L, "fpayeetype", "bd_supplier", "fpayee", 700 + i);
            journal(i, DAY1, "0", "10");
            set("t_cas_bankjournal", i, "fsourcebilltype", "cas_paybill");
            set("t_cas_bankjournal", i, "fsourcebillnumber", "P" + i);
            set("t_cas_bankjournal", i, "fsourcebillid", 500 + i);
        }

        // Journal i's source is pay bill 500 + i, whose payee is supplier 700 + i. Only supplier
        // 701 has an internal company, so only journal 1 comes out internal.
        SynDataFacade.addBankJournal(cas(1L, 2L));

        DynamicObject inside = mon(1);
        assertTrue(inside.getBoolean("isinternal"));
        assertEquals("cas_paymentbilltype", inside.getString("recpaytype"));
        assertEquals(601L, inside.getLong("recpaytypeid"));
        assertEquals("bd_supplier", inside.getString("recpayertype"));
        assertEquals(701L, inside.getLong("recpayer"));
        assertFalse(mon(2).getBoolean("isinternal"));
        assertEquals(702L, mon(2).getLong("recpayer"));
    }

    @Test
    void getMetchResultWithoutAPlanOrABookDateReturnsNull() {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("mon_bankjournal");
        info.set("org", ORG);
        info.set("debitamount", new BigDecimal("20000"));
        info.set("isdoubt", "x");
        // a plan of another org does not apply
        plan(2L, "debitamount > 10000", "", "", 1);
        // Only org 2's plan exists, so nothing is flagged and islargeamount stays empty.
        assertNull(TradeMatchHelper.getMetchResult(info, new ArrayList<>()));
        assertEquals("", info.getString("islargeamount"));

        plan(ORG, "debitamount > 10000", "", "", 1);
        // With Org A's plan the flags are written onto info even though the result is still null,
        // since info has no book date; isdoubt keeps its "x".
        assertNull(TradeMatchHelper.getMetchResult(info, new ArrayList<>()));
        assertEquals("1", info.getString("islargeamount"));
        assertEquals("0", info.getString("issensitive"));
        assertEquals("x", info.getString("isdoubt"));
    }
}
