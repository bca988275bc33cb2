/*
 * Tests AccountMoneyService on ReportFixture data as of DATE (03-06). The service picks account
 * ids, reads the latest balances and their currencies, and converts each row through a rate table
 * into a detail set. That detail is then grouped by currency, bank or org, with subtotals and a
 * total. Balances come from journal balances, from bank balances for direct-connected accounts, or
 * from summed journals when tmc.mon.useBalanceModel is set. Some cases run PoolMoneyService
 * alongside.
 */
package kd.tmc.mon.business.query;

import static kd.tmc.mon.business.StoreFixture.day;
import static kd.tmc.mon.business.StoreFixture.insert;
import static kd.tmc.mon.business.StoreFixture.journal;
import static kd.tmc.mon.business.query.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;

class AccountMoneyServiceTest {

    @BeforeEach
    void setUp() {
        ReportFixture.setUp();
    }

    /**
     * The id list is mutable because queryBalanceData can append to it, as the balance-model test
     * shows.
     */
    private static DataSet journalDetail(long rateTableId, String unit) {
        DataSet balances = AccountMoneyService.queryBalanceData("bankjournal", DATE, null, ORGS, new ArrayList<>(List.of(A1, A2, A3)));
        return AccountMoneyService.getDetailDataSet(balances, CNY, DATE, rateTableId, unit);
    }

    @Test
    void reportShowsLatestBalancesConvertedWithCurrencySubtotalsAndTotal() {
        List<Long> acctIds = AccountMoneyService.getAcctIds(null, null, null, null, null, ORGS, false);
        // Closed account 104 and inner account 105 are left out.
        assertEquals(Set.of(A1, A2, A3), new HashSet<>(acctIds));
        assertEquals(Set.of("11", "12"),
                new HashSet<>(rows(AccountMoneyService.queryCurrencyData("bankjournal", DATE, null, ORGS, acctIds), "currency")));
        DataSet balances = AccountMoneyService.queryBalanceData("bankjournal", DATE, null, ORGS, acctIds);
        // The balance set's field names match createEmptyDataSet's, in the same order.
        assertArrayEquals(AccountMoneyService.createEmptyDataSet().getRowMeta().getFieldNames(),
                balances.getRowMeta().getFieldNames());

        DataSet detail = AccountMoneyService.getDetailDataSet(balances, CNY, DATE);
        DataSet report = AccountMoneyService.queryByCurrency(currency(CNY), DATE, detail, SORT, RATES);

        // A1 shows 800, its latest journal balance on or before 03-06, since 999 is dated 03-10.
        // A2's 100 USD reports as 700 at the rate 7 in force since 02-01. Subtotal rows carry only
        // amount, and the total 1750 sums the reported amounts.
        assertEquals(List.of("CNY|62101|800|800", "CNY|62103|250|250", "CNY 小计|null|1050|null",
                "USD|62102|100|700", "USD 小计|null|100|null", "统计币种 合计|null|1750|null"),
                rows(report, "currency", "acctnumber", "amount", "reportamt"));
    }

    @Test
    void balanceModelReportSumsTheCashiersJournalsAndNamesTheRows() {
        // Switches the service to summing cashier journals; the finally block clears the property
        // so later tests read balance tables again.
        System.setProperty("tmc.mon.useBalanceModel", "true");
        try {
            journal(1, day("2026-03-02"), "100", "0");
            journal(2, day("2026-03-03"), "0", "30");
            journal(3, day("2026-03-08"), "5", "0");
            insert("t_cas_bankjournal", "fid", 4L, "forg", ORG, "faccountbank", A2, "fcurrency", USD,
                    "fbookdate", day("2026-03-04"), "fdebitamount", new BigDecimal("40"));
            List<Long> acctIds = new ArrayList<>(List.of(A1, A2));

            DataSet balances = AccountMoneyService.queryBalanceData("bankjournal", DATE, null, ORGS, acctIds);
            DataSet detail = AccountMoneyService.getDetailDataSet(balances, CNY, DATE);

            // A1 is 100 - 30 = 70, leaving out journal 3 (dated after DATE) and the fixture's 800
            // balance row. A2's 40 USD reports as 280 at rate 7. The account number here is N101,
            // not the 62101 shown by the journal report.
            assertEquals(List.of("101|CNY|Org A|Bank X|N101|Payroll|70|70", "102|USD|Org A|Bank X|N102|Payroll|40|280"),
                    rows(detail.orderBy(new String[]{"acctid"}),
                            "acctid", "currency", "org", "bank", "acctnumber", "acctuser", "amount", "reportamt"));
            // The call appended -11111 to the id list passed in.
            assertTrue(acctIds.contains(-11111L));
        } finally {
            System.clearProperty("tmc.mon.useBalanceModel");
        }
    }

    @Test
    void directConnectedAccountsReadBankBalancesAndOthersTheJournal() {
        // finorgtype "1" (106) and "3" (A2) and a bank interface (A3) read the bank; A1 the journal.
        account(106L, CNY, 42L, "1", false);
        journalBalance(106L, CNY, "2026-03-04", "70");
        bankBalance(106L, CNY, "2026-03-04", "75");
        List<Long> ids = List.of(A1, A2, A3, 106L);
        // A1 reads its journal balance (800). A2 reads its latest bank balance, 120 on 03-04
        // rather than 90. A3 reads its bank's 260, and 106 its bank's 75 rather than the journal's
        // 70.
        List<String> expected = List.of("101|800", "102|120", "103|260", "106|75");

        DataSet account = AccountMoneyService.getDetailDataSet(
                AccountMoneyService.queryBalanceData("directconnacct", DATE, null, ORGS, ids), CNY, DATE);
        assertEquals(expected, rows(account.orderBy(new String[]{"acctid"}), "acctid", "amount"));
        DataSet pool = PoolMoneyService.getDetailDataSet(
                PoolMoneyService.queryBalanceDataSet("directconnacct", DATE, null, null, ORGS, ids), new HashSet<>(ids));
        assertEquals(expected, rows(pool.orderBy(new String[]{"acctid"}), "acctid", "amount"));

        // One currency row per balance row read: A1's two journal rows, A2's two and A3's and 106's bank rows.
        List<String> curs = List.of("11", "11", "11", "11", "12", "12");
        assertEquals(curs, sorted(AccountMoneyService.queryCurrencyData("directconnacct", DATE, null, ORGS, ids)));
        assertEquals(curs, sorted(PoolMoneyService.queryCurrencyDataSet("directconnacct", DATE, null, ORGS, ids)));
    }

    private static List<String> sorted(DataSet currencies) {
        return rows(currencies, "currency").stream().sorted().collect(Collectors.toList());
    }

    @Test
    void detailConvertsWithPerRowRatesOfTheGivenTableAndScalesByTheUnit() {
        // Unit 100 divides both amounts: 800 becomes 8, and USD 100 becomes 1 with a reported 100
        // × 7 / 100 = 7.
        assertEquals(List.of("101|8|8", "102|1|7", "103|2.5|2.5"),
                rows(journalDetail(RATES, "100").orderBy(new String[]{"acctid"}), "acctid", "amount", "reportamt"));
        // A table without the USD rate converts USD to 0.
        assertEquals(List.of("101|800|800", "102|100|0", "103|250|250"),
                rows(journalDetail(999L, "1").orderBy(new String[]{"acctid"}), "acctid", "amount", "reportamt"));
    }

    @Test
    void otherSubtotalsConvertPerStyleAndAMissingRateCountsZeroHereButOneInThePoolReport() {
        // The detail is built with table 0, but the subtotals follow the table passed here. With
        // 999 the USD row converts to 0, so Bank X totals 800 and the whole report 1050.
        DataSet byBank = AccountMoneyService.queryByOthers("bank", currency(CNY), DATE, journalDetail(0L, "1"), SORT, 999L);
        // Color gives the level: 0 detail row, 1 currency subtotal, 2 bank subtotal, 3 grand
        // total.
        assertEquals(List.of("0|Bank X|CNY|800", "1|Bank X|CNY 小计|800", "0|Bank X|USD|100", "1|Bank X|USD 小计|100",
                "2|Bank X 小计|null|800", "0|Bank Y|CNY|250", "1|Bank Y|CNY 小计|250", "2|Bank Y 小计|null|250",
                "3|null|统计币种 合计|1050"), rows(byBank, "color", "bank", "currency", "amount"));

        List<Long> ids = List.of(A1, A2, A3);
        DataSet poolDetail = PoolMoneyService.getDetailDataSet(
                PoolMoneyService.queryBalanceDataSet("bankjournal", DATE, null, null, ORGS, ids), new HashSet<>(ids));
        DataSet poolByBank = PoolMoneyService.queryByOthers("bank", currency(CNY), DATE, SORT, ORG, poolDetail, 999L, "1");
        // Given the same table 999, the pool report counts USD 100 at rate 1, giving Bank X 900
        // and a total of 1150.
        assertEquals(List.of("0|Bank X|CNY|800", "1|Bank X|CNY 小计|800", "0|Bank X|USD|100", "1|Bank X|USD 小计|100",
                "2|Bank X 小计|null|900", "0|Bank Y|CNY|250", "1|Bank Y|CNY 小计|250", "2|Bank Y 小计|null|250",
                "3|null|统计币种 合计|1150"), rows(poolByBank, "color", "bank", "currency", "amount"));

        // Only by org do the per-currency subtotals carry org and orgid (by bank both stay empty).
        DataSet byOrg = AccountMoneyService.queryByOthers("org", currency(CNY), DATE, journalDetail(0L, "1"), SORT, RATES);
        // By org with RATES, the currency subtotals are 1050 CNY and 100 USD, and the org subtotal
        // is 1050 + 700 = 1750; detail rows (color 0) are filtered out.
        assertEquals(List.of("1|Org A|1|1050", "1|Org A|1|100", "2|Org A 小计|null|1750", "3|null|null|1750"),
                rows(byOrg, "color", "org", "orgid", "amount").stream().filter(r -> !r.startsWith("0|"))
                        .collect(Collectors.toList()));
        assertEquals("1|null|null", rows(byBank, "color", "org", "orgid").get(1));
    }
}
