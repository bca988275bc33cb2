/*
 * Tests PoolMoneyService on ReportFixture data. Enabled fund groups are read with their sub
 * accounts. A group account's rows in the group's currency go to a pooled set and all other rows
 * to a second set. Group rows are built from the pooled set plus sub-account rows, and the report
 * groups them with the rest by currency, with subtotals and a total.
 */
package kd.tmc.mon.business.query;

import static kd.tmc.mon.business.query.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

class PoolMoneyServiceTest {

    @BeforeEach
    void setUp() {
        ReportFixture.setUp();
    }

    /** What the report page pools: each group's account in the group's currency. */
    private static Map<Long, Set<Long>> poolMap(Map<DynamicObject, Set<Long>> groups) {
        // Maps each group account id to the currencies pooled for it; for group 601 that is A1 to
        // {CNY}.
        Map<Long, Set<Long>> pool = new HashMap<>();
        for (DynamicObject group : groups.keySet()) {
            pool.computeIfAbsent(group.getLong("accountbank.id"), k -> new HashSet<>()).add(group.getLong("currency.id"));
        }
        return pool;
    }

    @Test
    void reportSumsEachGroupWithItsSubAccountsAndTotalsAllAccounts() {
        // Closed 104 and inner 105 are not among the ids.
        Set<Long> acctIds = PoolMoneyService.queryAcctIds(null, null, ORGS, false);
        assertEquals(Set.of(A1, A2, A3), acctIds);
        Map<DynamicObject, Set<Long>> groups = PoolMoneyService.queryAcctGroups(null, null, ORGS, false);
        assertEquals(Set.of("11", "12"), new HashSet<>(rows(PoolMoneyService.queryCurrencyDataSet(
                "bankjournal", DATE, null, ORGS, new ArrayList<>(acctIds)), "currency")));
        DataSet balances = PoolMoneyService.queryBalanceDataSet("bankjournal", DATE, null, null, ORGS, new ArrayList<>(acctIds));
        assertArrayEquals(PoolMoneyService.createEmptyDataSet().getRowMeta().getFieldNames(),
                balances.getRowMeta().getFieldNames());

        DataSet[] details = PoolMoneyService.getDetailDataSet(balances, acctIds, poolMap(groups));
        // With true, the group row sums A1's 800 and sub account A3's 250 to 1050, and keeps each
        // part in its own column.
        DataSet groupRows = PoolMoneyService.getAcctGroupDataSet(true, groups, details[0], details[1]);
        DataSet report = PoolMoneyService.queryByCurrency(currency(CNY), DATE, ORG, groupRows.union(details[1]),
                SORT, RATES, "1");

        // The CNY subtotal 1300 adds the group row's 1050 and A3's own row 250. USD 100 converts
        // at 7, so the total is 1300 + 700 = 2000. Rows outside a group show 0 in both group
        // columns.
        assertEquals(List.of("CNY|Pool CNY|Org A|Bank X|62101|1050|800|250", "CNY||Org A|Bank Y|62103|250|0|0",
                "CNY 小计|null|null|null|null|1300|800|250", "USD||Org A|Bank X|62102|100|0|0",
                "USD 小计|null|null|null|null|100|0|0", "统计币种 合计|null|null|null|null|2000|800|250"),
                rows(report, "currency", "acctgroup", "org", "bank", "acctnumber", "amount", "groupacctamount",
                        "subacctamoutsum"));
    }

    @Test
    void pooledRowsNeedTheGroupsCurrencyAndGroupsSumOnlyTheirOwnSubAccounts() {
        // A1 and A3 each gain a USD balance on 03-05.
        journalBalance(A1, USD, "2026-03-05", "60");
        journalBalance(A3, USD, "2026-03-05", "30");
        group(602L, "Pool off", A3, false);
        Map<DynamicObject, Set<Long>> groups = PoolMoneyService.queryAcctGroups(null, null, ORGS, false);
        // The disabled group is left out and so is the inner sub account 105, unless inner accounts count.
        assertEquals(List.of(Set.of(A3)), new ArrayList<>(groups.values()));
        assertEquals(List.of(Set.of(A3, 105L)),
                new ArrayList<>(PoolMoneyService.queryAcctGroups(null, null, ORGS, true).values()));

        Set<Long> acctIds = Set.of(A1, A2, A3);
        DataSet balances = PoolMoneyService.queryBalanceDataSet("bankjournal", DATE, null, null, ORGS, List.of(A1, A2, A3));
        // A1's USD row is not pooled, since group 601 pools only CNY, so it lands in the second
        // set.
        DataSet[] details = PoolMoneyService.getDetailDataSet(balances, acctIds, poolMap(groups));
        assertEquals(List.of("101|11|800"), rows(details[0], "acctid", "cur", "amount"));
        // A3's USD 30 stays a plain row and is not added to the group.
        assertEquals(List.of("101|12|60", "102|12|100", "103|11|250", "103|12|30"),
                rows(details[1].orderBy(new String[]{"acctid", "cur"}), "acctid", "cur", "amount"));

        // Without sub accounts pooled, the amount is the group account's own; A3's USD row is not summed.
        assertEquals(List.of("Pool CNY|800|800|250"), rows(PoolMoneyService.getAcctGroupDataSet(false, groups,
                details[0], details[1]), "acctgroup", "amount", "groupacctamount", "subacctamoutsum"));
    }
}
