/*
 * Builds the data behind an account-balance report. getAcctIds picks bank account ids from the
 * account master, and getQFilters turns orgs, accounts, currencies and a cut-off date into filters
 * whose field names depend on the data source. queryBalanceData and queryCurrencyData read rows
 * from the bank journal source, the bank balance source, or a per-account mix of both.
 * getDetailDataSet keeps the latest-dated rows per account, org and currency and fills the
 * report-currency amount; queryByCurrency or queryByOthers then add subtotal and grand-total rows
 * and sort the union. All of these data sets use the seventeen-column layout of FIELDS and
 * DATA_TYPES, so every field string and row builder must keep those column names.
 */
package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.groupby.GroupByRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.business.balance.BuildDataSet;
import kd.tmc.mon.common.helper.BaseDataHelper;
import kd.tmc.mon.common.helper.ExtendConfigHelper;

public class AccountMoneyService {

    private static Log logger = LogFactory.getLog(AccountMoneyService.class);

    /**
     * Column names of the report row layout, paired by index with DATA_TYPES; both arrays must
     * keep the same length and order, and the report field strings and getSpecFieldDs produce
     * these same names.
     */
    private static final String[] FIELDS = {
            "rankfield",
            "reportamt",
            "currency",
            "org",
            "orgid",
            "bank",
            "acctid",
            "openorg",
            "acctnumber",
            "accttype",
            "acctprop",
            "acctuser",
            "amount",
            "sort",
            "color",
            "bookdate",
            "cur"
    };

    /**
     * Types for FIELDS at the same index, for example rankfield is an integer, reportamt a decimal
     * and bookdate a date; a column added to one array needs its entry at the same position in the
     * other.
     */
    private static final DataType[] DATA_TYPES = {
            DataType.IntegerType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.DateType,
            DataType.LongType
    };

    /**
     * Select list for the journal source in the report layout: rankfield, reportamt, sort and
     * color are constants (3, 0.00, '1', 0), and reportamt is only given its real value later in
     * getDetailDataSet.
     */
    private static final String BANK_JOURNAL_REPORT_FIELDS = "3 rankfield,0.00 reportamt,currency.name as currency,org.name as org,org.id as orgid,bankaccount.bank.bank_cate.name as bank,bankaccount.id as acctid,bankaccount.openorg.name as openorg,bankaccount.bankaccountnumber as acctnumber,bankaccount.acctstyle as accttype, bankaccount.accttype as acctprop,bankaccount.acctproperty.name as acctuser,amount,'1' sort,0 color,bookdate,currency.id as cur";

    /**
     * Same columns as the journal list, but taken from company, accountbank and bizdate, so rows
     * from either source can be unioned and read by the same code.
     */
    private static final String BANK_BALANCE_REPORT_FIELDS = "3 rankfield,0.00 reportamt,currency.name as currency,company.name as org,company.id as orgid,accountbank.bank.bank_cate.name as bank,accountbank.id as acctid,accountbank.openorg.name as openorg,accountbank.bankaccountnumber as acctnumber,accountbank.acctstyle as accttype, accountbank.accttype as acctprop,accountbank.acctproperty.name as acctuser,amount,'1' sort,0 color,bizdate as bookdate,currency.id as cur";

    /**
     * Returns ids of accounts in am_accountbank that pass every supplied filter; each empty or
     * null criterion simply adds no filter, so with only orgs given every open, non-virtual
     * account of those orgs comes back.
     */
    public static List<Long> getAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
                                        String acctPropFi, String acctTypeFi,
                                        DynamicObjectCollection acctUserFi, List<Long> orgFiList, boolean statsInnerAcct) {
        List<QFilter> acctFilters = new ArrayList<>();
        //组织
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgFiList, true);
        acctFilters.add(orgFilter);
        // Closed and virtual accounts are always excluded, whatever else is selected.
        acctFilters.add(new QFilter("acctstatus", "!=", "closed"));
        acctFilters.add(new QFilter("isvirtual", "=", "0"));
        //货币
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("currency.fbasedataid", "in", curIds));
        }
        //银行类别
        if (EmptyUtil.isNoEmpty(bankFi)) {
            Long[] bankCateIds = bankFi.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("bank.bank_cate", "in", bankCateIds));
        }
        //账户性质
        if (acctPropFi != null && !"".equals(acctPropFi)) {
            // The first character is dropped before splitting on commas, so an input of ",1,2"
            // gives the values "1" and "2"; an input without that leading character would lose its
            // first character.
            String[] acctTypes = acctPropFi.substring(1, acctPropFi.length()).split(",");
            acctFilters.add(new QFilter("accttype", "in", acctTypes));
        }
        //账户类型
        if (acctTypeFi != null && !"".equals(acctTypeFi)) {
            // Parsed the same way as the account property string above: the first character is
            // removed, then the rest is split on commas.
            String[] accStyles = acctTypeFi.substring(1, acctTypeFi.length()).split(",");
            acctFilters.add(new QFilter("acctstyle", "in", accStyles));
        }
        //账户用途
        if (EmptyUtil.isNoEmpty(acctUserFi)) {
            Long[] ids = acctUserFi.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("acctproperty", "in", ids));
        }
        // 内部户
        if (!statsInnerAcct) {
            // Inner accounts are kept only when statsInnerAcct is true; otherwise only rows whose
            // inneracct flag is 0 are returned.
            acctFilters.add(new QFilter("inneracct", "=", 0L));
        }
        DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", acctFilters.toArray(new QFilter[0]));
        return accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Builds the shared query filters; "bankbalance" uses company, bizdate and accountbank, and
     * every other value uses org, bookdate and bankaccount, so callers must pass the source name
     * matching the entity they query.
     */
    public static QFilter[] getQFilters(String datesource, Date balanceDate, DynamicObjectCollection balanceCurrency,
                                        List<Long> orgIds, List<Long> acctIds) {
        List<QFilter> qFilters = new ArrayList<>();

        if ("bankbalance".equals(datesource)) {
            qFilters.add(new QFilter("company", "in", orgIds));
            // Rows dated on or before the balance date are all returned; picking the latest one
            // per account happens later in getDetailDataSet.
            qFilters.add(new QFilter("bizdate", "<=", balanceDate));
            qFilters.add(new QFilter("accountbank", "in", acctIds));
        } else {
            qFilters.add(new QFilter("org", "in", orgIds));
            qFilters.add(new QFilter("bookdate", "<=", balanceDate));
            qFilters.add(new QFilter("bankaccount", "in", acctIds));
        }

        //货币
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            qFilters.add(new QFilter("currency", "in", curIds));
        }

        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Reads from cas_accountbalance with no ordering; fields may be a bare column such as
     * "currency" or a full report select list.
     */
    public static DataSet queryFromBankJournal(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet("AccountMoneyService", "cas_accountbalance", fields, filters, "");
    }

    /**
     * Same as queryFromBankJournal but against bei_bankbalance, the entity the "bankbalance"
     * filters are named for.
     */
    public static DataSet queryFromBankBalance(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet("AccountMoneyService", "bei_bankbalance", fields, filters, "");
    }

    /**
     * 查询币别数据
     */
    public static DataSet queryCurrencyData(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // Stays null for an unknown data source, and also in the direct-connection case when no
        // account ids come back from the lookup, so callers must handle a null result.
        DataSet currencyData = null;
        switch (datasource) {
            case "bankjournal":
                QFilter[] jFilters = AccountMoneyService.getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                currencyData = AccountMoneyService.queryFromBankJournal("currency", jFilters);
                break;
            case "bankbalance":
                QFilter[] bFilters = AccountMoneyService.getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                currencyData = AccountMoneyService.queryFromBankBalance("currency", bFilters);
                break;
            // Accounts are split per account: finorgtype "1" or "3", or a set bank interface,
            // sends an account to the bank balance source, and all others go to the journal
            // source.
            case "directconnacct":
                DynamicObjectCollection acctColls = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface", new QFilter[]{new QFilter("id", "in", acctIds)});
                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctColls) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    } else {
                        noDirectIds.add(id);
                    }
                }
                DataSet journal = null;
                // Each source is queried only when it has accounts, so a mix where every account
                // is direct yields just the balance rows.
                if (EmptyUtil.isNoEmpty(noDirectIds)) {
                    QFilter[] journalFilter = AccountMoneyService.getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    journal = AccountMoneyService.queryFromBankJournal("currency", journalFilter);
                }
                DataSet balance = null;
                if (EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter = AccountMoneyService.getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    balance = AccountMoneyService.queryFromBankBalance("currency", balanceFilter);
                }
                // Both sources return only the currency column, so their rows can be unioned
                // directly.
                if (null != journal && null != balance) {
                    currencyData = journal.union(balance);
                } else {
                    currencyData = null != journal ? journal : balance;
                }
                break;
            default:
                break;
        }

        return currencyData;
    }

    /**
     * 查询余额数据
     */
    public static DataSet queryBalanceData(String datesource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // Returns the report-layout rows for the given source, or null when datesource matches no
        // case.
        DataSet dataset = null;

        switch (datesource) {
            case "bankjournal":
                // Goes through getBankJournalBal so the journal side can switch between the
                // balance service and a direct table query.
                dataset = getBankJournalBal(datesource, balanceDate, balanceCurrency, orgIds, acctIds);
                break;
            case "bankbalance":
                QFilter[] bFilters = AccountMoneyService.getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, acctIds);
                dataset = AccountMoneyService.queryFromBankBalance(BANK_BALANCE_REPORT_FIELDS, bFilters);
                break;
            case "directconnacct":
                // Same direct versus non-direct split as in queryCurrencyData: finorgtype "1" or
                // "3" or a bank interface marks an account as direct.
                DynamicObjectCollection acctColls = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface", new QFilter[]{new QFilter("id", "in", acctIds)});
                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctColls) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    } else {
                        noDirectIds.add(id);
                    }
                }
                // Unlike queryCurrencyData, both sources are queried here even when one id list is
                // empty, and the journal side may have an extra id appended to noDirectIds inside
                // getBankJournalBal.
                QFilter[] balanceFilter = AccountMoneyService.getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                DataSet journalDataSet = AccountMoneyService.getBankJournalBal(datesource, balanceDate, balanceCurrency, orgIds, noDirectIds);
                DataSet balanceDataSet = AccountMoneyService.queryFromBankBalance(BANK_BALANCE_REPORT_FIELDS, balanceFilter);
                // The union works because both sides carry the report column names, either from
                // the field strings or from getSpecFieldDs.
                dataset = journalDataSet.union(balanceDataSet);
                break;
            default:
                break;
        }

        return dataset;
    }

    /**
     * Uses exchange-rate table id 0 and unit "1", so rates come from the rate map and amounts keep
     * their scale without being divided.
     */
    public static DataSet getDetailDataSet(DataSet dataSet, Long rptCurId, Date balanceDate) {
        return getDetailDataSet(dataSet, rptCurId, balanceDate, 0L, "1");
    }

    /**
     * 获取明细报表--最大日期那一条余额数据
     */
    public static DataSet getDetailDataSet(DataSet dataSet, Long rptCurId, Date balanceDate, long exchangeRateTableId, String currUnit) {
        if (null == dataSet) {
            // A null input gives an empty data set with the FIELDS layout, so later grouping and
            // union steps still have the expected columns.
            return createEmptyDataSet();
        }
        // The org of the current request is passed to the rate-map lookup below.
        long orgId = RequestContext.get().getOrgId();
        // The grouping runs on a copy so that dataSet can still be iterated in the row pass below.
        DataSet maxData = dataSet.copy().groupBy(new String[]{"acctid", "orgid", "cur"}).max("bookdate").finish();
        Set<String> maxKeySet = new HashSet<>();
        Set<Long> srcCurIds = new HashSet<>();
        Iterator<Row> maxIterator = maxData.iterator();
        while (maxIterator.hasNext()) {
            Row row = maxIterator.next();
            Long rowCurId = row.getLong("cur");
            // The key joins account id, org id, currency id and date millis with no separator; for
            // example account 10, org 2, currency 1 and date 0 give "10210".
            String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("orgid"))
                    + String.valueOf(rowCurId) + String.valueOf(row.getDate("bookdate").getTime());
            maxKeySet.add(maxRowKey);
            // Only currencies that appear in the latest rows are collected, so the rate map is
            // asked only for those.
            srcCurIds.add(rowCurId);
        }

        //查询汇率
        Map<Long, BigDecimal> exRateMap = BaseDataHelper.getExchangeRate(
                new ArrayList<>(srcCurIds), rptCurId, orgId, balanceDate);

        // Second pass over the full data: a row is copied only when its key matches a latest-date
        // key, so if several rows share the latest date for one key, all of them are kept.
        Iterator<Row> iterator = dataSet.iterator();
        List<Object[]> detailList = new ArrayList<>();
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long rowAcctId = row.getLong("acctid");
            Long rowOrgId = row.getLong("orgid");
            Long rowCurId = row.getLong("cur");
            Date rowBookDate = row.getDate("bookdate");
            // Rows missing any part of the key are dropped rather than compared.
            if (null == rowAcctId || null == rowOrgId || null == rowCurId
                    || null == rowBookDate) {
                continue;
            }
            String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowOrgId)
                    + String.valueOf(rowCurId) + String.valueOf(rowBookDate.getTime());
            if (maxKeySet.contains(rowKey)) {
                BigDecimal rowAmt = row.getBigDecimal("amount");
                Object[] arr = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String fieldName = fields[i].getName();
                    switch (fieldName) {
                        case "rankfield":
                            arr[i] = row.get("rankfield");
                            break;
                        case "currency":
                            arr[i] = row.get("currency");
                            break;
                        case "org":
                            arr[i] = row.get("org");
                            break;
                        case "bank":
                            arr[i] = row.get("bank");
                            break;
                        case "acctnumber":
                            arr[i] = row.get("acctnumber");
                            break;
                        case "accttype":
                            arr[i] = row.get("accttype");
                            break;
                        case "acctprop":
                            arr[i] = row.get("acctprop");
                            break;
                        case "acctuser":
                            arr[i] = row.get("acctuser");
                            break;
                        case "amount":
                            // The amount is divided by the unit and rounded half-up at the
                            // amount's own scale; for example 12345.67 with unit "1000" gives
                            // 12.35.
                            arr[i] = rowAmt.divide(new BigDecimal(currUnit), RoundingMode.HALF_UP);
                            break;
                        case "sort":
                            arr[i] = row.get("sort");
                            break;
                        case "color":
                            arr[i] = row.get("color");
                            break;
                        case "cur":
                            arr[i] = rowCurId;
                            break;
                        case "bookdate":
                            arr[i] = rowBookDate;
                            break;
                        case "orgid":
                            arr[i] = rowOrgId;
                            break;
                        case "reportamt":
                            // With a rate table id, each row looks up its rate per row: 1 for the
                            // report currency itself, otherwise the table's rate, and 0 when no
                            // rate is found, which makes reportamt zero.
                            if (exchangeRateTableId > 0L) {
                                // 查询使用的汇率类型汇率值
                                BigDecimal exRate = BigDecimal.ZERO;
                                if (row.getLong("cur").equals(rptCurId)) {
                                    exRate = BigDecimal.ONE;
                                } else {
                                    exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, row.getLong("cur"), rptCurId, balanceDate);
                                    if (exRate == null) {
                                        exRate = BigDecimal.ZERO;
                                    }
                                }
                                // Rate times amount, then divided by the unit at the product's
                                // scale; for example 100.00 times 7.1000 is 710.000000, and with
                                // unit "1" reportamt stays 710.000000.
                                arr[i] = rowAmt.multiply(exRate).divide(new BigDecimal(currUnit), RoundingMode.HALF_UP);
                            } else {
                                // Without a rate table, the rate comes from the map built above
                                // for this row's currency.
                                BigDecimal exRate = exRateMap.get(rowCurId);
                                arr[i] = rowAmt.multiply(exRate).divide(new BigDecimal(currUnit), RoundingMode.HALF_UP);
                            }
                            break;
                        case "acctid":
                            arr[i] = rowAcctId;
                            break;
                        case "openorg":
                            arr[i] = row.getString("openorg");
                            break;
                        // Columns not named in this switch stay null in the copied row.
                        default:
                            break;
                    }
                }
                detailList.add(arr);
            }
        }
        // The new data set reuses the input's row meta, so arr must follow the order of fields.
        return Algo.create("AccountMoneyService").createDataSet(detailList, rowMeta);
    }

    /**
     * Adds, above the detail rows, one subtotal row per currency within each value of
     * calculateStyle (in that currency), one subtotal per calculateStyle value in the report
     * currency, and one grand total, then sorts the union.
     */
    public static DataSet queryByOthers(String calculateStyle, DynamicObject reportCurrency,
                                        Date balanceDate, DataSet dataSet, String[] sortFields, long exchangeRateTableId) {
        Long rptCurId = reportCurrency.getLong("id");

        DataSet copy = dataSet.copy();
        // The grouping columns come from getGroupFields; for "org" they also include orgid, so two
        // orgs with the same name stay separate.
        DataSet calcGroup = copy.groupBy(getGroupFields(calculateStyle)).sum("amount").finish();

        Iterator<Row> calcIter = calcGroup.iterator();
        Map<String, BigDecimal> calcAmtMap = new HashMap<>();

        Field[] fields = dataSet.getRowMeta().getFields();

        List<Object[]> calcTotalList = new ArrayList<>(10);
        while (calcIter.hasNext()) {
            Row row = calcIter.next();
            Long rowCurId = row.getLong("cur");
            String rowStyle = row.getString(calculateStyle);
            BigDecimal rowAmt = row.getBigDecimal("amount");
            // Currency-level subtotal row: sort "1" and color 1, amount still in the row's own
            // currency, and the currency name followed by the localized subtotal label.
            Object[] calcArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        calcArr[i] = row.get("currency") + " "
                                + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                        break;
                    case "amount":
                        calcArr[i] = rowAmt;
                        break;
                    case "sort":
                        calcArr[i] = "1";
                        break;
                    case "color":
                        calcArr[i] = 1;
                        break;
                    case "cur":
                        calcArr[i] = rowCurId;
                        break;
                    case "org":
                        if (Arrays.stream(((GroupByRow) row).getRowMeta().getFields())
                                .anyMatch(o -> o.equals(name))) {
                            calcArr[i] = row.get("org");
                        }
                        break;
                    case "orgid":
                        // orgid is filled only when the grouped row carries it, which is the case
                        // only when calculateStyle is "org".
                        if (Arrays.asList(((GroupByRow) row).getRowMeta().getFieldNames()).contains(name)) {
                            calcArr[i] = row.get("orgid");
                        }
                        break;
                    default:
                        break;
                }

                // The calculateStyle column always takes the group's value, which also fills org
                // when grouping by org.
                if (calculateStyle.equals(name)) {
                    calcArr[i] = rowStyle;
                }
            }
            calcTotalList.add(calcArr);

            // Sums converted amounts per style value across currencies; for example bank A with
            // 100 in the report currency and 10 in a currency at rate 7 ends at 100 + 70 = 170.
            BigDecimal calcAmt = calcAmtMap.containsKey(rowStyle) ? calcAmtMap.get(rowStyle) : BigDecimal.ZERO;
            BigDecimal exRate = BigDecimal.ZERO;
            // Same currency gives rate 1, and a missing rate counts as 0, so that currency adds
            // nothing to the style total.
            if (row.getLong("cur").equals(rptCurId)) {
                exRate = BigDecimal.ONE;
            } else {
                exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, row.getLong("cur"), rptCurId, balanceDate);
                if (exRate == null) {
                    exRate = BigDecimal.ZERO;
                }
            }
            calcAmt = calcAmt.add(rowAmt.multiply(exRate));
            calcAmtMap.put(rowStyle, calcAmt);
        }
        // The grand total is the sum of the converted per-style totals, so it is in the report
        // currency.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : calcAmtMap.entrySet()) {
            String styleVal = entry.getKey();
            BigDecimal styleAmt = entry.getValue();
            totalAmt = totalAmt.add(styleAmt);


            // Style subtotal row: sort "1", color 2, cur set to the report currency; since a
            // HashMap is used, these rows come out in no fixed order until the final sort.
            Object[] styleArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "amount":
                        styleArr[i] = styleAmt;
                        break;
                    case "sort":
                        styleArr[i] = "1";
                        break;
                    case "color":
                        styleArr[i] = 2;
                        break;
                    case "cur":
                        styleArr[i] = rptCurId;
                        break;
                    default:
                        break;
                }

                if (calculateStyle.equals(name)) {
                    // A null style value still gets a label: a space followed by the localized
                    // subtotal text.
                    styleArr[i] = styleVal == null ?
                            " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report") :
                            styleVal + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                }
            }
            calcTotalList.add(styleArr);
        }

        // Grand-total row: sort "2" places it after every detail and subtotal row, and color 3
        // marks it as the total.
        Object[] reportArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    reportArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " "
                            + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "amount":
                    reportArr[i] = totalAmt;
                    break;
                case "sort":
                    reportArr[i] = "2";
                    break;
                case "color":
                    reportArr[i] = 3;
                    break;
                case "cur":
                    reportArr[i] = rptCurId;
                    break;
                default:
                    break;
            }
        }
        calcTotalList.add(reportArr);

        // Created with the detail layout, so only the columns set above are non-null in the added
        // rows.
        DataSet totalDataSet = Algo.create("AccountMoneyService").createDataSet(calcTotalList, dataSet.getRowMeta());
        DataSet union = dataSet.union(totalDataSet);
        // Uses sortFields[1] and sortFields[2], so the array needs at least three entries;
        // sortFields[0] is not used here.
        return union.orderBy(new String[]{"sort", calculateStyle, "cur", "currency asc",
                sortFields[1], sortFields[2]});
    }

    /**
     * Adds one subtotal row per currency in that currency and one grand total converted to the
     * report currency, then sorts detail, subtotals and total together.
     */
    public static DataSet queryByCurrency(DynamicObject reportCurrency, Date balanceDate,
                                          DataSet detailDataSet, String[] sortFields, long exchangeRateTableId) {
        List<Object[]> curList = new ArrayList<>();
        RowMeta rowMeta = detailDataSet.getRowMeta();
        Field[] fields = detailDataSet.getRowMeta().getFields();
        BigDecimal totalAmt = BigDecimal.ZERO;

        Long rptCurId = reportCurrency.getLong("id");

        // Groups a copy by currency id and name, so detailDataSet stays usable for the union
        // below.
        DataSet curGroup = detailDataSet.copy().groupBy(new String[]{"cur", "currency"}).sum("amount").finish();
        Iterator<Row> iterator = curGroup.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long rowCurId = row.getLong("cur");
            BigDecimal rowAmt = row.getBigDecimal("amount");
            Object[] curArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        curArr[i] = row.get("currency") + " "
                                + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                        break;
                    case "amount":
                        curArr[i] = rowAmt;
                        break;
                    case "sort":
                        curArr[i] = "1";
                        break;
                    case "color":
                        curArr[i] = 1;
                        break;
                    case "cur":
                        curArr[i] = rowCurId;
                        break;
                    default:
                        break;
                }
            }

            curList.add(curArr);

            // Rate is 1 for the report currency and otherwise comes from the given rate table; a
            // missing rate counts as 0, so that currency adds nothing to the total.
            BigDecimal exRate = BigDecimal.ZERO;
            if (rowCurId.equals(rptCurId)) {
                exRate = BigDecimal.ONE;
            } else {
                exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, rowCurId, rptCurId, balanceDate);
                if (exRate == null) {
                    exRate = BigDecimal.ZERO;
                }
            }

            // Only the grand total is converted; the currency subtotal row above keeps the
            // original-currency amount.
            BigDecimal exAmt = rowAmt.multiply(exRate);

            totalAmt = totalAmt.add(exAmt);

        }

        // Total row with sort "2" and color 3, so the ordering below places it after every row
        // with sort "1".
        Object[] rptArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    rptArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " "
                            + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "amount":
                    rptArr[i] = totalAmt;
                    break;
                case "sort":
                    rptArr[i] = "2";
                    break;
                case "color":
                    rptArr[i] = 3;
                    break;
                case "cur":
                    rptArr[i] = rptCurId;
                    break;
                default:
                    break;
            }
        }

        curList.add(rptArr);

        DataSet totalDataSet = Algo.create("AccountMoneyService").createDataSet(curList, rowMeta);
        DataSet allData = detailDataSet.union(totalDataSet);
        // Ordering starts with sort, so detail rows and subtotals (sort "1") come before the total
        // (sort "2"); all three sortFields entries are used.
        return allData.orderBy(new String[]{"sort", "cur", "currency asc",
                sortFields[0], sortFields[1], sortFields[2]});
    }


    /**
     * Empty data set in the shared FIELDS layout, returned when there is nothing to report.
     */
    public static DataSet createEmptyDataSet() {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        return Algo.create("AccountMoneyService.createEmptyDataSet")
                .createDataSet(new ArrayList<>(), rowMeta);
    }

    /**
     * When the balance model is enabled, balances come from the remote balance service; otherwise
     * the journal table is queried with BANK_JOURNAL_REPORT_FIELDS and the "bankjournal" filters,
     * whatever datasource was passed in.
     */
    private static DataSet getBankJournalBal(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        if (ExtendConfigHelper.useBalanceModel()) {
            // The value is appended to the caller's own list, so the list passed in grows by one
            // entry.
            acctIds.add(-11111L);
            return newBankJournalBal(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        } else {
            QFilter[] jFilters = AccountMoneyService.getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, acctIds);
            return AccountMoneyService.queryFromBankJournal(BANK_JOURNAL_REPORT_FIELDS, jFilters);
        }
    }

    /**
     * Turns the service's balance values into a data set and renames its columns to the report
     * layout, so it can be unioned with rows from the other sources.
     */
    private static DataSet newBankJournalBal(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        List<BalanceValue> values = queryFromBankJournal(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        DataSet ds = new BuildDataSet().buildBalanceDataSet(values);
        return getSpecFieldDs(ds);
    }

    /**
     * Converts the lists to sets; a null currency collection becomes an empty set.
     */
    private static List<BalanceValue> queryFromBankJournal(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        Set<Long> orgs = new HashSet<>(orgIds);
        Set<Long> accts = new HashSet<>(acctIds);
        Set<Long> currencys = filterSet(balanceCurrency);
        // Calls the remote service with positional arguments; the balance date is passed as both
        // the start date and the end date, and the result is cast without a check.
        return (List<BalanceValue>) DispatchServiceHelper.invokeBizService("fi", "cas", "BalanceCountService", "getBankJournalBal", new Object[]{2, 2, 3, balanceDate, balanceDate, 0L, 0L, null, accts, currencys, orgs});
    }

    /**
     * Maps the balance service's columns onto the FIELDS names in the same order; openorg is
     * filled from the org name, and bookdate from fstartdate.
     */
    private static DataSet getSpecFieldDs(DataSet ds) {
        return ds.select(new String[]{"3 rankfield",
                "0.00 reportamt",
                "fcurrencyname as currency",
                "forgname as org",
                "forgid as orgid",
                "frptbanktype as bank",
                "facctid as acctid",
                "forgname as openorg",
                "facctnumber as acctnumber",
                "facctstyle as accttype",
                "faccttype as acctprop",
                "facctpurpose as acctuser",
                "fbalance as amount",
                "'1' as sort",
                "0 as color",
                "fstartdate as bookdate",
                "fcurrencyid as cur"});
    }

    /**
     * Returns the ids as a set, or an empty set for null input.
     */
    private static Set<Long> filterSet(DynamicObjectCollection cols) {
        if (cols != null) {
            return cols.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Grouping columns for queryByOthers: "org" adds orgid, the four account dimensions share one
     * layout, and every other value yields a single empty name.
     */
    private static String[] getGroupFields(String calculateStyle) {
        String[] groupFields;
        switch (calculateStyle) {
            case "org":
                groupFields = new String[]{"cur", calculateStyle, "orgid", "currency"};
                break;
            case "bank":
            case "acctprop":
            case "accttype":
            case "acctuser":
                groupFields = new String[]{"cur", calculateStyle, "currency"};
                break;
            default:
                groupFields = new String[]{""};
        }
        return groupFields;
    }


}
