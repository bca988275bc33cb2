/*
 * Turns a list of BalanceValue records into an in-memory DataSet with a fixed 14-column layout. It
 * groups the rows by period, org, type, account, currency, start date and sumlevel, and sums the
 * six amount columns. The grouped set then goes to DealDsService, which adds currency, account and
 * org descriptive columns. buildFields defines the schema, and buildRowData must produce its
 * values in exactly the same order, because the builder appends each row by position rather than
 * by name.
 */
package kd.tmc.mon.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.ext.tmc.balancemodel.BalanceValue;

public class BuildDataSet {

    /**
     * Initial capacity for the field and row lists; the 14 entries each list holds fit without a
     * resize.
     */
    private static final int iniSize = 16;

    public DataSet buildBalanceDataSet(List<BalanceValue> balValues) {
        DataSetBuilder dsBuilder = createDsBuilder();
        for (BalanceValue value : balValues) {
            // Each BalanceValue becomes one row, and the getter order follows buildRowData's
            // parameter order. So getMonthStart fills fbalance, getRevenueAmount fills
            // fdebitamount, getPayAmount fills fcreditamount, and the three year getters fill the
            // fyear columns.
            dsBuilder.append(buildRowData(value.getOrgId(), value.getType(), value.getAccountId(), value.getCurrencyId(),
                    value.getStartDate(), value.getMonthStart(), value.getRevenueAmount(),
                    value.getPayAmount(), value.getPeriodId(), value.getPeriodName(),
                    value.getYearStart(), value.getYearRecAmount(), value.getYearPayAmount()).toArray(new Object[0]));
        }
        // Rows that share all eight keys collapse into one. For example, two values with the same
        // keys and fbalance 100 and 50 give a single row with fbalance 150. sumlevel is zero on
        // every input row, so it never splits a group here.
        DataSet ds = dsBuilder.build().groupBy(new String[] { "fperiod", "fperiodname", "fstartdate", "forgid", "ftype", "facctid", "fcurrencyid",
                "sumlevel" }).sum("fbalance").sum("fdebitamount").sum("fcreditamount").sum("fyearbalance").
        		sum("fyeardebitamount").sum("fyearcreditamount").finish();        
        return DealDsService.getInstance().dealDs(ds);
    }

    /**
     * The order of additions must match buildFields column by column. Each parameter is stored as
     * given; the only inserted value is the constant zero for sumlevel at the ninth position.
     */
    private List<Object> buildRowData(Long orgid, String type, Long cashAcctId, Long currencyId, Date startDate, BigDecimal balance, BigDecimal debitAmt,
            BigDecimal creditAmt, Long period, String periodName, BigDecimal yearBalance, BigDecimal yearDebitAmt, BigDecimal yearCreditAmt) {
        List<Object> rowData = new ArrayList<>(iniSize);
        rowData.add(orgid);
        rowData.add(type);
        rowData.add(cashAcctId);
        rowData.add(currencyId);
        rowData.add(startDate);
        rowData.add(balance);
        rowData.add(debitAmt);
        rowData.add(creditAmt);
        // sumlevel is fixed at zero for every row built here, so within this class it acts only as
        // a constant grouping key.
        rowData.add(BigDecimal.ZERO);
        rowData.add(period);
        rowData.add(periodName);
        rowData.add(yearBalance);
        rowData.add(yearDebitAmt);
        rowData.add(yearCreditAmt);
        return rowData;
    }

    private DataSetBuilder createDsBuilder() {
        // The builder's RowMeta comes from buildFields, so any column added there needs a matching
        // value in buildRowData.
        return Algo.create("ReportBalanceService.createDataSetBuilder")
                .createDataSetBuilder(new RowMeta(buildFields().toArray(new Field[0])));
    }

    private List<Field> buildFields() {
        List<Field> fields = new ArrayList<>(iniSize);
        fields.add(new Field("forgid", DataType.LongType));
        fields.add(new Field("ftype", DataType.StringType));
        fields.add(new Field("facctid", DataType.LongType));
        fields.add(new Field("fcurrencyid", DataType.LongType));
        fields.add(new Field("fstartdate", DataType.DateType));
        fields.add(new Field("fbalance", DataType.BigDecimalType));
        fields.add(new Field("fdebitamount", DataType.BigDecimalType));
        fields.add(new Field("fcreditamount", DataType.BigDecimalType));
        fields.add(new Field("sumlevel", DataType.BigDecimalType));
        fields.add(new Field("fperiod", DataType.LongType));
        fields.add(new Field("fperiodname", DataType.StringType));
        fields.add(new Field("fyearbalance", DataType.BigDecimalType));
        fields.add(new Field("fyeardebitamount", DataType.BigDecimalType));
        fields.add(new Field("fyearcreditamount", DataType.BigDecimalType));
        return fields;
    }
	
}
