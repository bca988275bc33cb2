/*
 * Enriches a grouped balance DataSet with descriptive columns through three left joins, applied in
 * the order currency, account, org. recordDatas first scans a copy of the input to collect the
 * distinct org, currency, cash account and bank account ids, and each lookup then queries only
 * those ids. When an id set is empty, the query is skipped and DealDsUtil appends the same columns
 * with blank defaults, so the output schema is the same either way. A single shared instance is
 * served through a holder class.
 */
package kd.tmc.mon.business.balance;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DealDsService {

    private static final int iniSize = 16;

    /**
     * 日志前缀
     */
    private static final String LOGTIP = "DealDsService:";

    /**
     * These names must match the aliases in both account queries in dealAccountName. Only these
     * columns are carried over from the account lookup.
     */
    private static final String[] fields_Account = new String[] { "facctname", "facctshortname", "facctnumber", "facctpurpose", "facctstyle",
            "faccttype",  "fbankname","frptbanktype" };

    /**
     * Must match the aliases chosen in dealCurrencyName's select string.
     */
    private static final String[] fields_Currency = new String[] { "fcurrencyname", "famtdecimal", "fsign" };


    private static final Log log = LogFactory.getLog(DealDsService.class);

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, relying on
     * the JVM's class initialization.
     */
    static class Singleton {
        private static final DealDsService instance = new DealDsService();
    }

    public static DealDsService getInstance() {
        return Singleton.instance;
    }

    /**
     * recordDatas must run before any join because it reads the untouched input. The nested calls
     * run innermost first, currency then account then org, and each join's result feeds the next.
     */
    public DataSet dealDs(DataSet ds) {

        CapitalDataPojo dataPojo = recordDatas(ds);
        return dealOrgName(dataPojo, dealAccountName(dataPojo, dealCurrencyName(dataPojo,  ds)));
    }


    private void closeDS(DataSet ds) {
        if (ds != null) {
            ds.close();
        }
    }
    /**
     * Sets are created up front so the later lookups can read them even when the input has no
     * rows.
     */
    private CapitalDataPojo recordDatas(DataSet ds) {
        CapitalDataPojo returns = new CapitalDataPojo();

        returns.setOrgIds(new HashSet<Long>(iniSize));
        returns.setCashAcctIds(new HashSet<Long>(iniSize));
        returns.setBankAcctIds(new HashSet<Long>(iniSize));
        returns.setCurrencyIds(new HashSet<Long>(iniSize));

        // Iterating a copy and closing it leaves the original ds available for the joins that
        // follow.
        DataSet dsCopy = ds.copy();
        for (Row row : dsCopy) {

            returns.getOrgIds().add(row.getLong("forgid"));
            returns.getCurrencyIds().add(row.getLong("fcurrencyid"));

            // ftype "1" marks a cash account. Any other value, including null, sends facctid to
            // the bank account set.
            if ("1".equals(row.getString("ftype"))) {
                returns.getCashAcctIds().add(row.getLong("facctid"));
            } else {
                returns.getBankAcctIds().add(row.getLong("facctid"));
            }
        }
        dsCopy.close();
        return returns;
    }

    /**
     * Returns null for a null or empty id set. getLeftJoinDs treats null as "no lookup" and adds
     * blank columns instead.
     */
    private DataSet queryDatas(Set<Long> ids, String formId, String selFields) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        QFilter filters = new QFilter("id", "in", ids);
        return QueryServiceHelper.queryDataSet("CapitalDataAbstract.queryDatas",
                formId, selFields, filters.toArray(), null);
    }

    private DataSet dealAccountName(CapitalDataPojo dataPojo, DataSet ds) {
        log.info("{}dealAccountName.", LOGTIP);
        // Bank accounts supply every descriptive column, including the bank name and the name of
        // the bank's category.
        DataSet bankacct_ds = queryDatas(dataPojo.getBankAcctIds(), "bd_accountbanks",
        		"id,acctname as facctname,name as facctshortname,number as facctnumber,"
                + "acctproperty.name as facctpurpose,acctstyle as facctstyle,accttype as faccttype,"
                + "bank.name as fbankname,bank.bank_cate.name as frptbanktype");
        // Cash accounts have no purpose, style, type or bank, so empty-string literals give this
        // query the same column list as the bank query, which the union below needs.
        DataSet cashacct_ds = queryDatas(dataPojo.getCashAcctIds(), "cas_accountcash",
        		"id,name as facctname,name as facctshortname,number as facctnumber,"
                        + "'' as facctpurpose,'' as facctstyle,'' as faccttype,'' as fbankname,'' as frptbanktype");
        // If both sets exist they are unioned. If only one exists it is used alone. If neither
        // exists, acct_ds stays null and the account columns are added blank.
        DataSet acct_ds = bankacct_ds;
        if (cashacct_ds != null) {
            acct_ds = acct_ds == null ? cashacct_ds : acct_ds.union(cashacct_ds);
        }

        log.info("{}dealAccountName_getLeftJoinDs.", LOGTIP);
        ds = DealDsUtil.getLeftJoinDs(ds,acct_ds, "facctid", "id", fields_Account);
        closeDS(bankacct_ds);
        closeDS(cashacct_ds);
        closeDS(acct_ds);
        return ds;
    }

    private DataSet dealOrgName(CapitalDataPojo dataPojo, DataSet ds) {
        log.info("{}dealOrgName.", LOGTIP);

        String[] fields = new String[]{"forgname"};
        // Only the org name is looked up, and it is exposed as forgname.
        DataSet org_ds = queryDatas(dataPojo.getOrgIds(), "bos_org", "id,name as forgname");
        log.info("{}dealOrgName_getLeftJoinDs.", LOGTIP);
        ds = DealDsUtil.getLeftJoinDs(ds, org_ds, "forgid", "id", fields);
        closeDS(org_ds);
        return ds;
    }

    private DataSet dealCurrencyName(CapitalDataPojo dataPojo, DataSet ds) {
        log.info("{}dealCurrencyName.", LOGTIP);
        // The currency's precision is exposed as famtdecimal, the column that gets a numeric 0
        // default when no lookup is made.
        DataSet currency_ds = queryDatas(dataPojo.getCurrencyIds(), "bd_currency",
                "id,name as fcurrencyname,amtprecision as famtdecimal,sign as fsign");
        log.info("{}dealCurrencyName_getLeftJoinDs.", LOGTIP);
        ds = DealDsUtil.getLeftJoinDs(ds, currency_ds, "fcurrencyid", "id", fields_Currency);
        closeDS(currency_ds);
        return ds;
    }


}
