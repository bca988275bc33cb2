/*
 * Tests that the transaction plan upgrade copies a stored control strategy into the copy column,
 * read back through the query service, and that a plan with no strategy keeps the copy it already
 * had.
 */
package kd.tmc.mon.business.upgrade;

import static kd.tmc.mon.business.StoreFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TransactionPlanUpgradeServiceTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    private static String copied(long id) {
        return QueryServiceHelper.queryOne("mon_transactionplan", "ctrlstrategy_c",
                new QFilter[]{new QFilter("id", "=", id)}).getString("ctrlstrategy_c");
    }

    @Test
    void upgradeCopiesTheStrategyAndLeavesAPlanWithoutOne() {
        insert("t_mon_transplan", "fid", 1L, "fctrlstrategy", "2");
        // A null fctrlstrategy alongside an fctrlstrategy_c of "old" checks that the upgrade skips
        // this row instead of writing null over its copy.
        insert("t_mon_transplan", "fid", 2L, "fctrlstrategy", null, "fctrlstrategy_c", "old");

        new TransactionPlanUpgradeService().upgrade();

        assertEquals("2", copied(1));
        assertEquals("old", copied(2));
    }
}
