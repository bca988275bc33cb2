package kd.tmc.mon.business.query;

import static kd.tmc.mon.business.StoreFixture.day;
import static kd.tmc.mon.business.StoreFixture.insert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.business.StoreFixture;

/**
 * A small report data set in the stand-in store. Org A (rate table RATES: USD to CNY 6.5 from
 * 1 January, 7 from 1 February, 8 from 10 March), accounts of Org A: A1 CNY at Bank X (not direct),
 * A2 USD at Bank X (finorgtype 3), A3 CNY at Bank Y (bank interface set), 104 closed, 105 inner.
 * Journal balances: A1 500 on 1 March, 800 on 5 March, 999 on 10 March; A2 100; A3 250; 105 40.
 * Bank balances: A1 900; A2 90 then 120; A3 260. Fund group 601 "Pool CNY" on A1 with A3 and 105.
 */
public final class ReportFixture {
    public static final long ORG = 1L;
    public static final long CNY = 11L;
    public static final long USD = 12L;
    public static final long RATES = 501L;
    public static final long A1 = 101L;
    public static final long A2 = 102L;
    public static final long A3 = 103L;
    public static final Date DATE = day("2026-03-06");
    public static final List<Long> ORGS = List.of(ORG);
    public static final String[] SORT = {"org", "bank", "acctnumber"};

    private ReportFixture() {
    }

    /** Empties the store, makes Org A the request's org and writes the data set. */
    public static void setUp() {
        StoreFixture.reset();
        RequestContext ctx = new RequestContext();
        ctx.setOrgId(ORG);
        RequestContext.set(ctx);
        insert("t_bos_org", "fid", ORG, "fname", "Org A", "fexratetable", RATES);
        insert("t_bd_currency", "fid", CNY, "fname", "CNY", "famtprecision", 2, "fsign", "Y");
        insert("t_bd_currency", "fid", USD, "fname", "USD", "famtprecision", 2, "fsign", "$");
        insert("t_bd_bankcgsetting", "fid", 31L, "fname", "Bank X");
        insert("t_bd_bankcgsetting", "fid", 32L, "fname", "Bank Y");
        insert("t_bd_finorginfo", "fid", 41L, "fname", "X Branch", "fbank_cate", 31L);
        insert("t_bd_finorginfo", "fid", 42L, "fname", "Y Branch", "fbank_cate", 32L);
        insert("t_bd_accountproperty", "fid", 51L, "fname", "Payroll");
        account(A1, CNY, 41L, "0", false);
        account(A2, USD, 41L, "3", false);
        account(A3, CNY, 42L, "0", true);
        account(104L, CNY, 41L, "0", false, "facctstatus", "closed");
        account(105L, CNY, 41L, "0", false, "finneracct", A3);
        rate(1L, "2026-01-01", "6.5");
        rate(2L, "2026-02-01", "7");
        rate(3L, "2026-03-10", "8");
        journalBalance(A1, CNY, "2026-03-01", "500");
        journalBalance(A1, CNY, "2026-03-05", "800");
        journalBalance(A1, CNY, "2026-03-10", "999");
        journalBalance(A2, USD, "2026-03-03", "100");
        journalBalance(A3, CNY, "2026-03-04", "250");
        journalBalance(105L, CNY, "2026-03-04", "40");
        bankBalance(A1, CNY, "2026-03-05", "900");
        bankBalance(A2, USD, "2026-03-02", "90");
        bankBalance(A2, USD, "2026-03-04", "120");
        bankBalance(A3, CNY, "2026-03-04", "260");
        group(601L, "Pool CNY", A1, true, A3, 105L);
    }

    /** A bank account of Org A with one currency; more columns and values may follow. */
    public static void account(long id, long cur, long bank, String finOrgType, boolean bankInterface, Object... more) {
        List<Object> row = new ArrayList<>(Arrays.asList("fid", id, "facctname", "Acct " + id, "fname", "A" + id,
                "fnumber", "N" + id, "fbankaccountnumber", "62" + id, "facctproperty", 51L, "facctstyle", "basic",
                "faccttype", "1", "fbank", bank, "fopenorg", ORG, "fcreateorg", ORG, "ffinorgtype", finOrgType,
                "fissetbankinterface", bankInterface));
        row.addAll(Arrays.asList(more));
        insert("t_bd_accountbanks", row.toArray());
        insert("t_bd_accountbanks_currency", "fentryid", id, "fid", id, "fseq", 1, "fbasedataid", cur);
    }

    public static void journalBalance(long acct, long cur, String day, String amount) {
        insert("t_cas_accountbalance", "fid", DB.genLongId("t_cas_accountbalance"), "forg", ORG, "fbankaccount", acct,
                "fcurrency", cur, "fbookdate", day(day), "famount", new BigDecimal(amount));
    }

    public static void bankBalance(long acct, long cur, String day, String amount) {
        insert("t_bei_bankbalance", "fid", DB.genLongId("t_bei_bankbalance"), "fcompany", ORG, "faccountbank", acct,
                "fcurrency", cur, "fbizdate", day(day), "famount", new BigDecimal(amount));
    }

    /** A USD to CNY rate of table RATES. */
    public static void rate(long id, String from, String rate) {
        insert("t_bd_exrate", "fid", id, "fexratetable", RATES, "forgcur", USD, "fcur", CNY,
                "fexcval", new BigDecimal(rate), "feffdate", day(from));
    }

    /** A CNY fund group of Org A on a group account, with sub accounts. */
    public static void group(long id, String name, long acct, boolean enable, long... subAccts) {
        insert("t_fca_acctgroup", "fid", id, "fname", name, "fenable", enable, "fcurrency", CNY, "fcompany", ORG,
                "faccountbank", acct);
        for (int i = 0; i < subAccts.length; i++) {
            insert("t_fca_acctgroup_entrys", "fentryid", id * 10 + i, "fid", id, "fseq", i + 1, "fbankacct", subAccts[i]);
        }
    }

    public static DynamicObject currency(long id) {
        return QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[]{new QFilter("id", "=", id)});
    }

    /** Each row's values of those fields joined by "|"; amounts without trailing zeros. */
    public static List<String> rows(DataSet ds, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row row : ds) {
            StringJoiner line = new StringJoiner("|");
            for (String field : fields) {
                Object v = row.get(field);
                line.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            out.add(line.toString());
        }
        return out;
    }
}
