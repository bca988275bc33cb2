/*
 * Exercises two balance-report helpers on the ReportFixture data. DealDsUtil.getLeftJoinDs appends
 * lookup columns to a data set, and BuildDataSet.buildBalanceDataSet turns BalanceValue objects
 * into named per-account rows. Rows are compared as pipe-joined strings from ReportFixture.rows,
 * so amounts appear without trailing zeros.
 */
package kd.tmc.mon.business.balance;

import static kd.tmc.mon.business.StoreFixture.insert;
import static kd.tmc.mon.business.query.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.tmc.mon.business.query.ReportFixture;

class BuildDataSetTest {

    @BeforeEach
    void setUp() {
        ReportFixture.setUp();
    }

    /**
     * The balance is set only as the month-start amount; the expected fbalance below is the sum of
     * these.
     */
    private static BalanceValue value(String type, long acct, String balance) {
        BalanceValue value = new BalanceValue(ORG, type, acct, CNY, DATE);
        value.setMonthStart(new BigDecimal(balance));
        return value;
    }

    @Test
    void leftJoinWithoutRightSetAddsBlankColumnsAndWithOneKeepsUnmatchedRows() {
        DataSet left = Algo.create("test").createDataSet(List.of(new Object[]{CNY, BigDecimal.ONE}, new Object[]{99L, BigDecimal.TEN}),
                RowMetaFactory.createRowMeta(new String[]{"fcurrencyid", "fbalance"},
                        new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        String[] fields = {"fcurrencyname", "famtdecimal", "fexchgRate"};
        // Without a right set, every requested column is still added to both rows: the name as an
        // empty string and the two numeric columns as 0.
        assertEquals(List.of("11|1||0|0", "99|10||0|0"), rows(DealDsUtil.getLeftJoinDs(left, null, "fcurrencyid", "id", fields),
                "fcurrencyid", "fbalance", "fcurrencyname", "famtdecimal", "fexchgRate"));

        DataSet right = Algo.create("test").createDataSet(List.<Object[]>of(new Object[]{CNY, "CNY", 2, "1.5"}),
                RowMetaFactory.createRowMeta(new String[]{"id", "fcurrencyname", "famtdecimal", "fexchgRate"},
                        new DataType[]{DataType.LongType, DataType.StringType, DataType.IntegerType, DataType.StringType}));
        // With a right set, fcurrencyid is matched to id. Currency 11 gets CNY, 2 and 1.5, while
        // the unmatched 99 keeps its row with nulls, unlike the blanks and zeros above.
        assertEquals(List.of("11|1|CNY|2|1.5", "99|10|null|null|null"), rows(DealDsUtil.getLeftJoinDs(left, right,
                "fcurrencyid", "id", fields), "fcurrencyid", "fbalance", "fcurrencyname", "famtdecimal", "fexchgRate"));
    }

    @Test
    void balanceValuesOfOneKeyAreSummedAndBankAndCashAccountsNamed() {
        insert("t_cas_accountcash", "fid", 701L, "fname", "Petty cash", "fnumber", "C701");
        // The two type "2" values on A1 fold into one row of 30 + 40 = 70. The type "1" value on
        // 701 takes its name and number from the cash-account row inserted above, so its bank name
        // and bank type stay empty.
        DataSet ds = new BuildDataSet().buildBalanceDataSet(List.of(value("2", A1, "30"), value("1", 701L, "5"),
                value("2", A1, "40")));
        // Sorted by account id so the check does not rest on row order; famtdecimal 2 is the
        // currency's amount precision.
        assertEquals(List.of("101|70|Acct 101|N101|X Branch|Bank X|CNY|2|Org A", "701|5|Petty cash|C701|||CNY|2|Org A"),
                rows(ds.orderBy(new String[]{"facctid"}), "facctid", "fbalance", "facctname", "facctnumber", "fbankname",
                        "frptbanktype", "fcurrencyname", "famtdecimal", "forgname"));
    }
}
