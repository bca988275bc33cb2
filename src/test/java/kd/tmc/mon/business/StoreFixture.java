package kd.tmc.mon.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.mon.business.task.BankJournalHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * Test data in the stand-in store: rows written with SQL, read back through the query service.
 */
public final class StoreFixture {
    public static final long ORG = 1L;
    public static final long CNY = 11L;
    public static final long USD = 12L;
    public static final long ACCT = 101L;
    public static final long ACCT2 = 102L;
    public static final Date DAY1 = day("2026-03-01");

    private StoreFixture() {
    }

    public static Date day(String text) {
        return MonDateUtils.getCSTToDate(java.sql.Date.valueOf(text));
    }

    /** Empties every table. */
    public static void reset() {
        List<String> tables = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", DBRouteConst.TMC,
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            tables.add(row.getString("TABLE_NAME"));
        }
        for (String table : tables) {
            DB.execute(DBRouteConst.TMC, "DELETE FROM " + table, null);
        }
    }

    /** Inserts one row: columns and values alternate. */
    public static void insert(String table, Object... columnsAndValues) {
        List<String> columns = new ArrayList<>();
        List<SqlParameter> params = new ArrayList<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.add((String) columnsAndValues[i]);
            Object value = columnsAndValues[i + 1];
            params.add(param(value));
        }
        DB.execute(DBRouteConst.TMC, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params.toArray(new SqlParameter[0]));
    }

    /** Sets one column of the row with that id. */
    public static void set(String table, long id, String column, Object value) {
        DB.execute(DBRouteConst.TMC, "UPDATE " + table + " SET " + column + " = ? WHERE fid = ?",
                new SqlParameter[]{param(value), param(id)});
    }

    private static SqlParameter param(Object value) {
        return new SqlParameter(null, 0, value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value);
    }

    /** A cashier journal of ORG on ACCT in CNY. */
    public static void journal(long id, Date bookDate, String debit, String credit) {
        journal(id, ACCT, bookDate, debit, credit);
    }

    /** A cashier journal of ORG on that account in CNY. */
    public static void journal(long id, long acct, Date bookDate, String debit, String credit) {
        insert("t_cas_bankjournal", "fid", id, "fbillno", "J" + id, "forg", ORG, "faccountbank", acct,
                "fcurrency", CNY, "fbookdate", bookDate, "fdebitamount", new BigDecimal(debit),
                "fcreditamount", new BigDecimal(credit), "fdirection", "1", "foppacctnumber", "OPP" + id);
    }

    /** A finished opening balance of ORG on ACCT in CNY, its period starting on begin. */
    public static void opening(long id, Date begin, String balance) {
        opening(id, ACCT, begin, balance, true);
    }

    /** An opening balance of ORG on that account in CNY, finished or not. */
    public static void opening(long id, long acct, Date begin, String balance, boolean finished) {
        insert("t_bd_period", "fid", id, "fname", "P" + id, "fbegindate", begin);
        insert("t_cas_cashmgtinit", "fid", id, "forg", ORG, "fstartperiod", id, "fisfinishinit", finished);
        insert("t_cas_cashmgtinit_entrybank", "fentryid", id, "fid", id, "fseq", 1, "fbank_accountbank", acct,
                "fbank_currency", CNY, "fbank_journalbalance", new BigDecimal(balance));
    }

    /** The saved day balance of ACCT in CNY on that day, or null. */
    public static DynamicObject balance(Date day) {
        return QueryServiceHelper.queryOne("mon_accountbalance",
                "id,daybalance,debitamount,creditamount,amount,daytradenum,bookdate",
                new QFilter[]{new QFilter("bankaccount", "=", ACCT), new QFilter("currency", "=", CNY),
                        new QFilter("bookdate", "=", day)});
    }

    /** "daybalance/amount" of that account's CNY row on that day, or null when there is none. */
    public static String bal(long acct, Date day) {
        DynamicObject row = QueryServiceHelper.queryOne("mon_accountbalance", "daybalance,amount",
                new QFilter[]{new QFilter("bankaccount", "=", acct), new QFilter("currency", "=", CNY),
                        new QFilter("bookdate", "=", day)});
        return row == null ? null : row.getBigDecimal("daybalance").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("amount").stripTrailingZeros().toPlainString();
    }

    /** The cashier journals of those ids, as the cashier hands them over. */
    public static List<DynamicObject> cas(Long... ids) {
        return BankJournalHelper.casFetch(new QFilter("id", "in", Arrays.asList(ids)));
    }

    /** The monitor journal copied from that cashier journal, or null. */
    public static DynamicObject mon(long casId) {
        return QueryServiceHelper.queryOne("mon_bankjournal", "id,isinternal,islargeamount,issensitive,isattention,"
                + "isdoubt,recpaytype,recpaytypeid,recpayertype,recpayer",
                new QFilter[]{new QFilter("bankjournalid", "=", casId)});
    }

    public static int monCount() {
        return QueryServiceHelper.query("mon_bankjournal", "id", null).size();
    }

    /** A transaction plan of that org: the three conditions ("" for none) and the look-alike day window. */
    public static void plan(long org, String large, String sensitive, String focus, int days) {
        insert("t_mon_transplan", "fid", org, "famountconditon_real_Tag", cond(large),
                "fsensitivecondition_real_Tag", cond(sensitive), "ffocusconditon_real_Tag", cond(focus),
                "fquestionconditon", days);
        insert("t_mon_transplan_entryentity", "fentryid", org, "fid", org, "fseq", 1, "fe_org", org);
    }

    private static String cond(String expression) {
        return expression.isEmpty() ? "" : "{\"expression\": \"" + expression + "\"}";
    }
}
