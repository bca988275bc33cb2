/*
 * Builds the data sets behind a fund-pool balance report from balance records read through the
 * platform's query service. queryBalanceDataSet and queryCurrencyDataSet choose a source:
 * "bankjournal" reads cas_accountbalance, "bankbalance" reads bei_bankbalance, and
 * "directconnacct" sorts accounts between the two and unions the results, using filters from
 * getQFilters. getDetailDataSet then keeps only each account and currency's rows at the latest
 * bookdate, and one overload splits them into pool and non-pool rows. queryAcctIds and
 * queryAcctGroups find the accounts and the enabled pool groups with their sub-accounts, and
 * getAcctGroupDataSet sums group and sub-account amounts into one row per group through
 * getGroupIdBySubAcctId and genDataRowArr. queryByCurrency and queryByOthers add subtotal and
 * report-currency total rows, scale amounts by a unit and sort the result.
 */
package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金池资金归集查询类
 */
public class PoolMoneyService {
    private static Log logger = LogFactory.getLog(PoolMoneyService.class);
    /**
     * Column names shared by every row builder in this class, which fills rows by matching these
     * names; DATA_TYPES is parallel, so entry i of one gives the type of entry i of the other, and
     * both hold 13 entries in the same order as the aliases in the two select strings below.
     */
    private static final String[] FIELDS = {"currency", "org", "acctid", "bank", "acctnumber", "amount", "sort", "color", "bookdate", "cur", "groupacctamount", "subacctamoutsum","acctgroup"};
    private static final DataType[] DATA_TYPES = {DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.DateType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType};
    /**
     * Journal select: sort '1' and color '0' mark detail rows, and the two sums start at 0.0 with
     * an empty acctgroup because those columns are only filled later by the pool and total
     * builders.
     */
    private static final String BANK_JOURNAL_SELECT_FIELDS="currency.name as currency,org.name as org,bankaccount.id as acctid,bankaccount.bank.bank_cate.name as bank,bankaccount.bankaccountnumber as acctnumber,amount,'1' sort,'0' color,bookdate,currency.id as cur,0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";
    /**
     * Same column names and order as the journal select, with company aliased to org, accountbank
     * to acctid and bizdate to bookdate, so rows from the two sources can be unioned and handled
     * by the same code.
     */
    private static final String BANK_BALANCE_SELECT_FIELDS="currency.name as currency,company.name as org,accountbank.id as acctid,accountbank.bank.bank_cate.name as bank,accountbank.bankaccountnumber as acctnumber,amount,'1' sort,'0' color,bizdate as bookdate,currency.id as cur,0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";


    /** 获取账户余额
     * 查出 币别、金额和科目主体
     * @param datasource 数据来源
     * @param balanceDate 余额时点
     * @param balanceCurrency 币别
     * @param orgIds 主体
     * @param acctIds 账户范围
     * @return 数据集
     */
    public static DataSet queryBalanceDataSet(String datasource,
                                              Date balanceDate,
                                              DynamicObjectCollection balanceCurrency,
                                              DynamicObjectCollection bankFi,
                                              List<Long> orgIds,
                                              List<Long> acctIds){
        // Stays null when acctIds is empty or datasource matches no case, so callers get null
        // rather than an empty data set here.
        DataSet dataSet  = null;
        if (EmptyUtil.isEmpty(acctIds)) {
            return dataSet;
        }
        switch (datasource) {
            case "bankjournal":
                // The datasource string is passed on because getQFilters switches to the bizdate,
                // accountbank and company columns only for "bankbalance".
                QFilter[] jQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                dataSet = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS, jQFilters);
                break;
            case "bankbalance":
                QFilter[] bQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                dataSet = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS, bQFilters);
                break;
            case "directconnacct": {
                // 取银企联账户
                DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface",
                        new QFilter[]{new QFilter("id", "in", acctIds)});
                logger.info("PoolMoneyService.queryBalanceDataSet(),datasource=directconnacct,query accts.size={}", accts.size());
                List<Long> directIds = new ArrayList<>();    //直连取银行余额
                List<Long> noDirectIds = new ArrayList<>();  //非直连取银行流水
                for (DynamicObject acct : accts) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    // An account counts as direct-connected when finorgtype is "1" or "3" or the
                    // bank interface flag is set, and its balance is then read from the bank
                    // balance table; for example finorgtype "2" with the flag off is read from the
                    // journal.
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    } else {
                        noDirectIds.add(id);
                    }
                }
                DataSet journal = null;
                if (EmptyUtil.isNoEmpty(noDirectIds)) {
                    // The literal "bankjournal" makes the filters use bookdate, bankaccount and
                    // org, which are the column names of cas_accountbalance.
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    journal = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS, journalFilter);
                }
                DataSet balance = null;
                if (EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    balance = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS, balanceFilter);
                }
                // A union is built only when both parts exist; if both id lists are empty the
                // result stays null.
                if(null != journal && null != balance){
                    dataSet = journal.union(balance);
                }else{
                    dataSet = null != journal ? journal : balance;
                }
                break;
            }
            default:
                break;
        }
        return dataSet;
    }

    /**
     * 统计币别集
     * @param datasource 数据来源
     * @param balanceDate 余额时点
     * @param balanceCurrency 币别
     * @param orgIds 主体
     * @param acctIds 账户范围
     * @return 数据集
     */
    public static DataSet queryCurrencyDataSet(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        // Same routing as queryBalanceDataSet, but only the currency column is selected; there is
        // no early return on an empty acctIds list here.
        DataSet result = null;
        switch (datasource) {
            case "bankjournal":
                QFilter[] jFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankJournal("currency", jFilters);
                break;
            case "bankbalance":
                QFilter[] bFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankBalance("currency", bFilters);
                break;
            case "directconnacct": {
                // 取银企联账户
                DynamicObjectCollection acctList = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface",
                        new QFilter[]{new QFilter("id", "in", acctIds)});
                // Direct-connected accounts are chosen by the same finorgtype and interface flag
                // test as in queryBalanceDataSet, so the two methods read from matching sources.
                logger.info("PoolMoneyService.queryCurrencyDataSet(),datasource=directconnacct,query acctList.size={}", acctList.size());
                List<Long> directIds = new ArrayList<>(); // 直连取银行余额
                List<Long> noDirectIds = new ArrayList<>(); // 非直连取银行流水
                for (DynamicObject acct : acctList) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    if("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface){
                        directIds.add(id);
                    }else{
                        noDirectIds.add(id);
                    }
                }
                DataSet journal = null;
                if(EmptyUtil.isNoEmpty(noDirectIds)){
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    journal = queryFromBankJournal("currency", journalFilter);
                }
                DataSet balance = null;
                if(EmptyUtil.isNoEmpty(directIds)){
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    balance = queryFromBankBalance("currency", balanceFilter);
                }
                // Both queries select just "currency", so their column layouts match for the
                // union.
                if(null != journal && null != balance){
                    result = journal.union(balance);
                }else{
                    result = null != journal ? journal : balance;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * 获取账户明细数据集 取最大值
     * @param dataSet 余额数据集
     * @param acctIds 账户id集
     * @return dataSet 余额数据集
     */
    public static DataSet getDetailDataSet(DataSet dataSet, Set<Long> acctIds){
        // Needs a data set with acctid, cur and bookdate columns, such as one from
        // queryBalanceDataSet; acctIds is only checked for emptiness and does not filter rows.
        if (null != dataSet && !EmptyUtil.isEmpty(acctIds)) {
            // Grouping runs on a copy so that dataSet can still be walked in the second pass
            // below. Because the filters take every row up to the balance date, this max picks the
            // latest date per account and currency; for example rows for account 101 and currency
            // 7 on day 1 and day 5 leave only the day 5 rows.
            DataSet maxGroupData = dataSet.copy().groupBy(new String[]{"acctid", "cur"}).max("bookdate").finish();
            Set<String> maxKeySet = new HashSet<>();
            Iterator<Row> maxIterator = maxGroupData.iterator();
            while (maxIterator.hasNext()) {
                Row row = maxIterator.next();
                // Key is the account id, currency id and epoch millis joined with no separator.
                // The loop below builds the same string for each detail row, so both must change
                // together. Every row that ties on the latest bookdate for an account and currency
                // is kept, not only one.
                String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur")) + String.valueOf(row.getDate("bookdate").getTime());
                maxKeySet.add(maxRowKey);
            }
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields = rowMeta.getFields();
            Iterator<Row> iterator = dataSet.iterator();
            List<Object[]> detailList = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long rowAcctId = row.getLong("acctid"); 
                Long rowCurId = row.getLong("cur");
                Date rowBookDate = row.getDate("bookdate");
                // Rows missing an account, currency or bookdate are skipped and never reach the
                // output.
                if (null != rowAcctId && null != rowCurId && null != rowBookDate) {
                    String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId) + String.valueOf(rowBookDate.getTime());
                    if (maxKeySet.contains(rowKey)){
                        // Every column is copied by name in row meta order, so the output has the
                        // same schema as the input.
                        Object[] arr = new Object[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            String name = fields[i].getName();
                            arr[i] = row.get(name);
                        }
                        detailList.add(arr);
                    }
                }
            }
            return Algo.create("PoolMoneyService").createDataSet(detailList, rowMeta);
        }
        // The empty case returns a typed empty data set built from FIELDS, not null.
        return createEmptyDataSet();
    }

    /**
     * 获取账户明细数据集 取最大值
     * @param dataSet 余额数据集
     * @param acctIds 账户id集
     * @param poolMap 归集账户和币别的map
     * @return poolDetail 归集账户明细 outPoolDetail 非归集账户明细
     */
    public static DataSet[] getDetailDataSet(DataSet dataSet, Set<Long> acctIds, Map<Long,Set<Long>> poolMap){
        if (null != dataSet && !EmptyUtil.isEmpty(acctIds)) {
            //余额最新时间的数据
            DataSet maxGroupData = dataSet.copy().groupBy(new String[]{"acctid", "cur"}).max("bookdate").finish();
            Set<String> maxKeySet = new HashSet<>();
            Iterator<Row> maxIterator = maxGroupData.iterator();
            while (maxIterator.hasNext()) {
                Row row = maxIterator.next();
                String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur")) + String.valueOf(row.getDate("bookdate").getTime());
                maxKeySet.add(maxRowKey);
            }
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields = rowMeta.getFields();
            Iterator<Row> iterator = dataSet.iterator();
            List<Object[]> poolDetailList = new ArrayList<>();  //归集账户明细
            List<Object[]> outPoolDetailList = new ArrayList<>();  //非归集账户明细
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long rowAcctId = row.getLong("acctid");
                Long rowCurId = row.getLong("cur");
                Date rowBookDate = row.getDate("bookdate");
                if (null != rowAcctId && null != rowCurId && null != rowBookDate) {
                    String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId) + String.valueOf(rowBookDate.getTime());
                    if (maxKeySet.contains(rowKey)){
                        Object[] arr = new Object[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            String name = fields[i].getName();
                            arr[i] = row.get(name);
                        }
                        // A row is a pool row only when poolMap lists its account with a non-empty
                        // currency set holding the row's currency; with poolMap {101: {7}}, row
                        // (101, 7) goes to the pool list and row (101, 8) to the other list.
                        if(poolMap.containsKey(rowAcctId) && EmptyUtil.isNoEmpty(poolMap.get(rowAcctId)) &&
                                poolMap.get(rowAcctId).contains(rowCurId)){
                            poolDetailList.add(arr);
                        }else{
                            outPoolDetailList.add(arr);
                        }
                    }
                }
            }
            // Both results share the input row meta, so callers can use them with the same field
            // names.
            DataSet poolDetail = Algo.create("PoolMoneyService").createDataSet(poolDetailList, rowMeta);
            DataSet outPoolDetail = Algo.create("PoolMoneyService").createDataSet(outPoolDetailList, rowMeta);
            return new DataSet[]{poolDetail, outPoolDetail};
        }
        // With no data both slots still hold empty data sets, so callers can index [0] and [1]
        // without null checks.
        return new DataSet[]{createEmptyDataSet(), createEmptyDataSet()};
    }

    /** 获得qfilter数组
     * @param datasource 数据源
     * @param balanceDate 时间
     * @param balanceCurrency 币别
     * @param orgIds 主体
     * @param acctIds 账户范围
     * @return QFilter[]
     */
    public static QFilter[] getQFilters(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {
        List<QFilter> qFilters = new ArrayList<>();
        // With no currencies given, no currency filter is added and every currency is included.
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            qFilters.add(new QFilter("currency", "in", curIds));
        }
        // Only "bankbalance" uses the bei_bankbalance column names; any other string,
        // "bankjournal" included, gets the journal names.
        if ("bankbalance".equals(datasource)) {
            // Taking everything on or before the balance date, not only that day, means an account
            // still shows its last known balance; getDetailDataSet then narrows to the latest
            // date.
            qFilters.add(new QFilter("bizdate", "<=", balanceDate));
            qFilters.add(new QFilter("accountbank", "in", acctIds));
            qFilters.add(new QFilter("company", "in", orgIds));
        } else {
            qFilters.add(new QFilter("bookdate", "<=", balanceDate));
            qFilters.add(new QFilter("bankaccount", "in", acctIds));
            qFilters.add(new QFilter("org", "in", orgIds));
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /** 通过银行流水查询账户余额
     * @param fields 字段
     * @param filters 过滤条件
     * @return DataSet
     */
    public static DataSet queryFromBankJournal(String fields, QFilter[] filters) {
        // Returns a lazy platform data set with no ordering; fields is a select string with
        // aliases such as BANK_JOURNAL_SELECT_FIELDS.
        return QueryServiceHelper.queryDataSet("PoolMoneyService", "cas_accountbalance", fields, filters, null);
    }

    /** 通过银行余额查询账户余额
     * @param fields 字段
     * @param filters 过滤条件
     * @return DataSet
     */
    public static DataSet queryFromBankBalance(String fields, QFilter[] filters) {
        // Same as queryFromBankJournal but against bei_bankbalance, whose column names getQFilters
        // picks for "bankbalance".
        return QueryServiceHelper.queryDataSet("PoolMoneyService", "bei_bankbalance", fields, filters, null);
    }

    /** 查询账户id
     * @param balanceCurrency 币别
     * @param bankFi 金融机构类别
     * @param orgFiList 主体
     * @param statsInnerAcct 是否统计内部账户
     * @return 账户id set
     */
    public static Set<Long> queryAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList, boolean statsInnerAcct) {
        List<QFilter> acctFilters = new ArrayList<>();
        QFilter orgFilter;
        // With org ids given, the base data filter for bd_accountbanks decides which accounts
        // those orgs may use; otherwise a filter is built from ctrlstrategy "5", status "C" and
        // the id list.
        if (!EmptyUtil.isEmpty(orgFiList)) {
            orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgFiList, true);
        } else {
            orgFilter = new QFilter("ctrlstrategy", "=", "5").and("status", "=", "C").or("id", "in", orgFiList);
        }
        acctFilters.add(orgFilter);
        // Closed accounts and virtual accounts are always left out, whatever the other options.
        acctFilters.add(new QFilter("acctstatus", "!=", "closed"));
        acctFilters.add(new QFilter("isvirtual", "=", "0"));
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("currency.fbasedataid", "in", curIds));
        }
        if (EmptyUtil.isNoEmpty(bankFi)) {
            Long[] bankIds = bankFi.stream().map(b -> b.getLong("id")).toArray(Long[]::new);
            acctFilters.add(new QFilter("bank.bank_cate", "in", bankIds));
        }
        // Inner accounts are excluded by requiring an inneracct of 0 when statsInnerAcct is false.
        if (!statsInnerAcct) {
            acctFilters.add(new QFilter("inneracct", "=", 0L));
        }
        DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", acctFilters.toArray(new QFilter[0]));
        // Ids go into a Set, so an account matched more than once appears once.
        return accts.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
    }

    /** 返回归集账户和对应下级账户id的map
     * @param balanceCurrency 币别
     * @param bankFi 金融机构类别
     * @param orgFiList 主体
     * @param statsInnerAcct 是否统计内部账户
     * @return Map<DynamicObject, SET < Long>>
     */
    public static Map<DynamicObject, Set<Long>> queryAcctGroups(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList, boolean statsInnerAcct) {
        // Keys are the loaded group objects; a group with no usable entries still gets an empty
        // set, and the map is empty when no account matches.
        Map<DynamicObject, Set<Long>> map = new HashMap<>();
        Set<Long> acctIds = queryAcctIds(balanceCurrency, bankFi, orgFiList, statsInnerAcct);
        //归集账户id
        if (EmptyUtil.isNoEmpty(acctIds)) {
            List<QFilter> qFilters = new ArrayList<>();
            // Only enabled groups whose own pool account is among the matched accounts are loaded;
            // entry accounts are not checked against that list.
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("accountbank", "in", acctIds));
            if (EmptyUtil.isNoEmpty(balanceCurrency)) {
                Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
                qFilters.add(new QFilter("currency", "in", curIds));
            }
            // The property list must include entrys.bankacct.inneracct.id because the entry loop
            // below reads it to spot inner accounts.
            DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup", "id,currency,company,accountbank,name,entrys,entrys.bankacct,entrys.bankacct.id,entrys.bankacct.inneracct.id", qFilters.toArray(new QFilter[0]));
            for (DynamicObject acctGroup : acctGroups) {
                DynamicObjectCollection entry = acctGroup.getDynamicObjectCollection("entrys");
                Set<Long> subAcctIds = new HashSet<>();     //下级账户id
                if (EmptyUtil.isNoEmpty(entry)) {
                    for (DynamicObject eBankAcct : entry) {
                        Long eBankAcctId = eBankAcct.getLong("bankacct.id");
                        Long eInnerAcctId = eBankAcct.getLong("bankacct.inneracct.id");
                        //下级账户中排除内部账户
                        if(!statsInnerAcct && eInnerAcctId.longValue() != 0L){
                            continue;
                        }
                        subAcctIds.add(eBankAcctId);
                    }
                }
                map.put(acctGroup, subAcctIds);
            }
        }
        return map;
    }

    /** 拼成资金归集的数据集
     * @param sonacctispool 银行余额是否包含下级账户
     * @param acctGroupMap 归集账户和下级账户关系
     * @param groupDetail 归集账户明细
     * @param subDetail 下级账户明细
     * @return DataSet 资金归集数据集
     */
    public static DataSet getAcctGroupDataSet(boolean sonacctispool, Map<DynamicObject, Set<Long>> acctGroupMap, DataSet groupDetail, DataSet subDetail) {
        // groupDetail must hold pool account rows and subDetail sub-account rows, for example the
        // two results of the three-argument getDetailDataSet; the output takes groupDetail's row
        // meta.
        int size = acctGroupMap.size();
        Set<DynamicObject> acctGroups = acctGroupMap.keySet();
        Map<Long, String> groupAcctCurMap = new HashMap<>(size);//归集id -> 归集账户id_币别id
        Map<Long, BigDecimal> subAcctAmtMap = new HashMap<>(size);
        Map<Long, BigDecimal> groupAcctAmtMap = new HashMap<>(size);
        Set<Long> gAcctIds = new HashSet<>(size);
        for (DynamicObject acctGroup : acctGroups) {
            Long gId = acctGroup.getLong("id");
            Long gAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
            Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
            // Key format is account id and currency id joined by "_", for example "101_7". The
            // group detail loop below must build it the same way.
            groupAcctCurMap.put(gId, String.valueOf(gAcctId) + "_" + String.valueOf(gCurId));
            gAcctIds.add(gAcctId);
            // Both sums start at zero for every group, so the additions below always have a base
            // and groups without detail rows still report zero.
            subAcctAmtMap.put(gId, BigDecimal.ZERO);
            groupAcctAmtMap.put(gId, BigDecimal.ZERO);
        }
        Map<Long, String> openOrgMap = new HashMap<>(gAcctIds.size());
        Map<Long, String> bankCateMap = new HashMap<>(gAcctIds.size());
        if (EmptyUtil.isNoEmpty(gAcctIds)) {
            // The open org and bank category names of each pool account are loaded in one query
            // and looked up by account id in genDataRowArr.
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id,openorg.name,bank.bank_cate.name", new QFilter[]{new QFilter("id", "in", gAcctIds)});
            for (DynamicObject acct : accts) {
                long acctId = acct.getLong("id");
                openOrgMap.put(acctId, acct.getString("openorg.name"));
                bankCateMap.put(acctId, acct.getString("bank.bank_cate.name"));
            }
        }
        Iterator<Row> subIterator = subDetail.iterator();
        while (subIterator.hasNext()) {
            Row row = subIterator.next();
            Long rowCurId = row.getLong("cur");
            Long rowAcctId = row.getLong("acctid");
            //若下级账户存在于上级中，且币别相同
            Long groupId = getGroupIdBySubAcctId(acctGroupMap, rowAcctId, rowCurId);
            if (EmptyUtil.isNoEmpty(groupId)) {
                BigDecimal subSumAmt = subAcctAmtMap.get(groupId);
                subSumAmt = subSumAmt.add(row.getBigDecimal("amount"));
                subAcctAmtMap.put(groupId, subSumAmt);
            }
        }
        RowMeta rowMeta = groupDetail.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Iterator<Row> groupIterator = groupDetail.iterator();
        while (groupIterator.hasNext()) {
            Row row = groupIterator.next();
            Long rowCurId = row.getLong("cur");
            Long rowAcctId = row.getLong("acctid");
            String mapKey = String.valueOf(rowAcctId) + "_" + String.valueOf(rowCurId);
            Long groupId = null;
            // The scan keeps the last group whose account and currency key matches, so when two
            // groups share a pool account and currency only one of them receives the amount.
            for (Map.Entry<Long, String> entry : groupAcctCurMap.entrySet()) {
                if (Objects.equals(mapKey, entry.getValue())) {
                    groupId = entry.getKey();
                }
            }
            if (EmptyUtil.isNoEmpty(groupId)) {
                BigDecimal gAcctAmt = groupAcctAmtMap.get(groupId);
                gAcctAmt = gAcctAmt.add(row.getBigDecimal("amount"));
                groupAcctAmtMap.put(groupId, gAcctAmt);
            }
        }
        List<Object[]> dataList = new ArrayList<>(size);
        // One row per group is built even when neither detail set had rows for it, in which case
        // its amounts are zero.
        for (DynamicObject acctGroup : acctGroups) {
            Object[] rowArr = genDataRowArr(fields, acctGroup, openOrgMap, bankCateMap, groupAcctAmtMap, subAcctAmtMap, sonacctispool);
            dataList.add(rowArr);
        }
        // The in-memory result has the groupDetail schema, so later total methods can read amount,
        // groupacctamount and subacctamoutsum from it.
        return Algo.create("PoolMoneyService").createDataSet(dataList, rowMeta);
    }

    /** 返回下级和上级账户与币别组合中的归集账户id
     * @param acctGroupMap 归集账户和下级账户关系
     * @param subAcctId 下级账户id
     * @param rowCurId 币别id
     */
    public static Long getGroupIdBySubAcctId(Map<DynamicObject, Set<Long>> acctGroupMap, Long subAcctId, Long rowCurId) {
        // Returns the id of the first group whose sub-account set holds subAcctId and whose
        // currency equals rowCurId, or null when none matches.
        for (Map.Entry<DynamicObject, Set<Long>> entry : acctGroupMap.entrySet()) {
            DynamicObject acctGroup = entry.getKey();
            Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
            Set<Long> subAcctIds = entry.getValue();
            if (subAcctIds.contains(subAcctId) && Objects.equals(gCurId, rowCurId)) {
                return acctGroup.getLong("id");
            }
        }
        return null;
    }

    /** 返回归集账户数据行
     * @param fields 字段
     * @param acctGroup 归集账户
     * @param openOrgMap 主体名称map
     * @param bankCateMap 银行类别map
     * @param groupAmtMap 账户余额map
     * @param subSumAmtMap 子账户余额之和map
     * @param sonacctispool 是否包含子账户
     * @return 资金归集的数据集行
     */
    public static Object[] genDataRowArr(Field[] fields, DynamicObject acctGroup, Map<Long, String> openOrgMap, Map<Long, String> bankCateMap, Map<Long, BigDecimal> groupAmtMap, Map<Long, BigDecimal> subSumAmtMap, boolean sonacctispool) {
        // Account number, id and currency come from the group's own pool account, not from any
        // detail row.
        String groupAcctNumber = acctGroup.getDynamicObject("accountbank").getString("bankaccountnumber");
        Long groupAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
        Long groupId = acctGroup.getLong("id");
        String curName = acctGroup.getDynamicObject("currency").getString("name");
        // A group missing from either map counts as zero.
        BigDecimal groupAmt = groupAmtMap.containsKey(groupId) ? groupAmtMap.get(groupId) : BigDecimal.ZERO;
        BigDecimal subSumAmt = subSumAmtMap.containsKey(groupId) ? subSumAmtMap.get(groupId) : BigDecimal.ZERO;
        Object[] arr = new Object[fields.length];
        // Columns not named in the switch, such as acctid and bookdate, stay null in the built
        // row.
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    arr[i] = curName;
                    break;
                case "org":
                    arr[i] = openOrgMap.get(groupAcctId);
                    break;
                case "bank":
                    arr[i] = bankCateMap.get(groupAcctId);
                    break;
                case "acctnumber":
                    arr[i] = groupAcctNumber;
                    break;
                case "amount":
                    // With sub-accounts counted in the pool, amount is the pool account balance
                    // plus the sub-account sum; for example 1000 and 250 give 1250, otherwise
                    // 1000.
                    arr[i] = sonacctispool ? groupAmt.add(subSumAmt) : groupAmt;
                    break;
                case "sort":
                    arr[i] = "1";
                    break;
                case "color":
                    arr[i] = "0";
                    break;
                case "cur":
                    arr[i] = acctGroup.getDynamicObject("currency").getLong("id");
                    break;
                case "groupacctamount":
                    arr[i] = groupAmt;
                    break;
                case "subacctamoutsum":
                    arr[i] = subSumAmt;
                    break;
                case "acctgroup":
                    arr[i] = acctGroup.getString("name");
                    break;
                default:
                    break;
            }
        }
        return arr;
    }

    /** 按币别合计
     * @param rptCurrency 报表币别
     * @param balanceDate 余额时点
     * @param orgId 报表主体id
     * @param dataSet 原始余额数据集
     * @param sortFields 排序字段
     * @param exchangeRateTableId 汇率表id
     * @param currencyUnit 数据单位
     * @return 按币别合计后的多币别数据集
     */
    public static DataSet queryByCurrency(DynamicObject rptCurrency, Date balanceDate, long orgId, DataSet dataSet, String[] sortFields, long exchangeRateTableId, String currencyUnit) {
        List<Object[]> curList = new ArrayList<>();
        // The grouping consumes a copy, so the original dataSet is still available for the scaling
        // and union below.
        DataSet copy = dataSet.copy();
        // One subtotal row per currency, with the three amount columns summed in that currency.
        DataSet curGroup = copy.groupBy(new String[]{"cur", "currency"}).sum("amount").sum("groupacctamount").sum("subacctamoutsum").finish();
        Iterator<Row> curIter = curGroup.iterator();
        Long rptCurId = rptCurrency.getLong("id");
        Field[] fields = dataSet.getRowMeta().getFields();
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal groupAmtTotal = BigDecimal.ZERO;
        BigDecimal subSumAmtTotal = BigDecimal.ZERO;
        while (curIter.hasNext()) {
            Row row = curIter.next();
            Long rowCurId = row.getLong("cur");
            BigDecimal rowAmt = row.getBigDecimal("amount");
            BigDecimal rowGroupAmt = row.getBigDecimal("groupacctamount");
            BigDecimal rowSubSumAmt = row.getBigDecimal("subacctamoutsum");
            Object[] curArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        curArr[i] = row.getString("currency") + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                        break;
                    case "amount":
                        // currencyUnit is parsed as a number and divide keeps the amount's own
                        // scale with half-up rounding; for example 12345.67 over "10000" gives
                        // 1.23. A non-numeric unit throws NumberFormatException and "0" throws
                        // ArithmeticException.
                        curArr[i] = rowAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "sort":
                        curArr[i] = "1";
                        break;
                    case "color":
                        // Color "1" marks currency subtotal rows, against "0" for detail rows and
                        // "3" for the grand total.
                        curArr[i] = "1";
                        break;
                    case "cur":
                        curArr[i] = rowCurId;
                        break;
                    case "groupacctamount":
                        curArr[i] = rowGroupAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "subacctamoutsum":
                        curArr[i] = rowSubSumAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    default:
                        break;
                }
            }
            curList.add(curArr);
            // The rate converts from the row currency to the report currency as of the balance
            // date; when the table has no rate the amount is added unconverted at a rate of one.
            BigDecimal exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, row.getLong("cur"), rptCurId, balanceDate);
            if (exRate == null) {
                exRate = BigDecimal.ONE;
            }
            // Totals build up in unscaled report currency and are divided by the unit only once at
            // the end, so rounding happens a single time; for example 100 at rate 7 plus 50 at
            // rate 1 gives 750 before scaling.
            amtTotal = amtTotal.add(rowAmt.multiply(exRate));
            groupAmtTotal = groupAmtTotal.add(rowGroupAmt.multiply(exRate));
            subSumAmtTotal = subSumAmtTotal.add(rowSubSumAmt.multiply(exRate));
        }
        Object[] rptArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    rptArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " " + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "amount":
                    rptArr[i] = amtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                case "sort":
                    // Sort "2" puts the grand total row after all rows marked "1" when the union
                    // is ordered.
                    rptArr[i] = "2";
                    break;
                case "color":
                    rptArr[i] = "3";
                    break;
                case "cur":
                    rptArr[i] = rptCurId;
                    break;
                case "groupacctamount":
                    rptArr[i] = groupAmtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                case "subacctamoutsum":
                    rptArr[i] = subSumAmtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                default:
                    break;
            }
        }
        curList.add(rptArr);
        DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(curList, dataSet.getRowMeta());
        // Detail rows are scaled by platform expressions such as "amount/10000", so currencyUnit
        // must also be valid inside an expression; the total rows above were already scaled and
        // are not touched again.
        dataSet = dataSet.updateFields(new String[]{"amount", "groupacctamount", "subacctamoutsum"}, new String[]{"amount/" + currencyUnit, "groupacctamount/" + currencyUnit, "subacctamoutsum/" + currencyUnit});
        DataSet allData = dataSet.union(totalDataSet);
        // sortFields must hold at least three entries; rows order by sort mark, then currency
        // text, then those three fields.
        return allData.orderBy(new String[]{"sort", "currency", sortFields[0], sortFields[1], sortFields[2]});
    }

    /**
     * 按除币别的其他分组（如主体、归集账户、客商等）
     * @param calcStyle 分组方式
     * @param reportCurrency 报表币别
     * @param balanceDate 余额时点
     * @param sortFields 静态数据集排序字段
     * @param orgId 报表主体id
     * @param dataSet 原始余额数据集
     * @param exchangeRateTableId 汇率表id
     * @param currencyUnit 数据单位
     * @return 按第三维度分组合计后的多币别数据集
     */
    public static DataSet queryByOthers(String calcStyle, DynamicObject reportCurrency, Date balanceDate, String[] sortFields, long orgId, DataSet dataSet, long exchangeRateTableId, String currencyUnit) {
        Long rptCurId = reportCurrency.getLong("id");
        DataSet copy = dataSet.copy();
        // Grouping by currency and the chosen column gives one subtotal row per currency within
        // each group value, while the original dataSet stays usable for the union below.
        DataSet calcGroup = copy.groupBy(new String[]{"cur", "currency", calcStyle}).sum("amount").sum("groupacctamount").sum("subacctamoutsum").finish();
        Iterator<Row> calcIter = calcGroup.iterator();
        Field[] fields = dataSet.getRowMeta().getFields();
        Map<String, BigDecimal[]> calcAmtMap = new HashMap<>();
        List<Object[]> calcTotalList = new ArrayList<>(10);
        while (calcIter.hasNext()) {
            Row row = calcIter.next();
            String rowStyle = row.getString(calcStyle);
            Long rowCurId = row.getLong("cur");
            BigDecimal rowAmt = row.getBigDecimal("amount");
            BigDecimal rowGroupAmt = row.getBigDecimal("groupacctamount");
            BigDecimal rowSubSumAmt = row.getBigDecimal("subacctamoutsum");
            Object[] calcTotalArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        calcTotalArr[i] = row.getString("currency") + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                        break;
                    case "amount":
                        calcTotalArr[i] = rowAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "sort":
                        calcTotalArr[i] = "1";
                        break;
                    case "color":
                        calcTotalArr[i] = "1";
                        break;
                    case "cur":
                        calcTotalArr[i] = rowCurId;
                        break;
                    case "groupacctamount":
                        calcTotalArr[i] = rowGroupAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "subacctamoutsum":
                        calcTotalArr[i] = rowSubSumAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    default:
                        break;
                }
                // After the switch, the grouping column is set to its value, so the subtotal row
                // sorts next to its group's detail rows.
                if (calcStyle.equals(name)) {
                    calcTotalArr[i] = rowStyle;
                }
            }
            calcTotalList.add(calcTotalArr);
            BigDecimal exRate = BigDecimal.ZERO;
            // A row already in the report currency uses a rate of one without a lookup; a missing
            // rate also falls back to one.
            if (rowCurId.equals(rptCurId)) {
                exRate = BigDecimal.ONE;
            } else {
                exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, rowCurId, rptCurId, balanceDate);
                if (exRate == null) {
                    exRate = BigDecimal.ONE;
                }
            }
            // Per group value the array holds amount, group account amount and sub-account sum, in
            // that order, all in report currency; rows of the same value in different currencies
            // add together, for example 100 at rate 7 and 50 at rate 1 give 750.
            BigDecimal[] calcAmts = new BigDecimal[3];
            if (calcAmtMap.containsKey(rowStyle)) {
                calcAmts = calcAmtMap.get(rowStyle);
                calcAmts[0] = calcAmts[0].add(rowAmt.multiply(exRate));
                calcAmts[1] = calcAmts[1].add(rowGroupAmt.multiply(exRate));
                calcAmts[2] = calcAmts[2].add(rowSubSumAmt.multiply(exRate));
            } else {
                calcAmts[0] = rowAmt.multiply(exRate);
                calcAmts[1] = rowGroupAmt.multiply(exRate);
                calcAmts[2] = rowSubSumAmt.multiply(exRate);
            }
            calcAmtMap.put(rowStyle, calcAmts);
        }
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal groupAmtTotal = BigDecimal.ZERO;
        BigDecimal subSumAmtTotal = BigDecimal.ZERO;

        // Each group value gets one report-currency subtotal row marked color "2", with its label
        // taken from the value or just the subtotal word when the value is null; the grand totals
        // build up from these sums.
        for (Map.Entry<String, BigDecimal[]> calcAmt : calcAmtMap.entrySet()) {
            String calcKey = calcAmt.getKey();
            BigDecimal[] amtArr = calcAmtMap.get(calcKey);
            BigDecimal styleAmt = amtArr[0];
            BigDecimal groupAmt = amtArr[1];
            BigDecimal subSumAmt = amtArr[2];
            amtTotal = amtTotal.add(styleAmt);
            groupAmtTotal = groupAmtTotal.add(groupAmt);
            subSumAmtTotal = subSumAmtTotal.add(subSumAmt);

            Object[] styleArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "amount":
                        styleArr[i] = styleAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "sort":
                        styleArr[i] = "1";
                        break;
                    case "color":
                        styleArr[i] = "2";
                        break;
                    case "cur":
                        styleArr[i] = rptCurId;
                        break;
                    case "groupacctamount":
                        styleArr[i] = groupAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    case "subacctamoutsum":
                        styleArr[i] = subSumAmt.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                        break;
                    default:
                        break;
                }
                if (calcStyle.equals(name)) {
                    // The label is written into the grouping column, so this subtotal sorts within
                    // its group; its currency column is left null.
                    styleArr[i] = calcKey == null ? " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report") : calcKey + " " + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                }
            }
            calcTotalList.add(styleArr);
        }
        // Grand total row in report currency with sort "2" and color "3", built from the unscaled
        // sums and divided by the unit once.
        Object[] reportArr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    reportArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") + " " + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "amount":
                    reportArr[i] = amtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                case "sort":
                    reportArr[i] = "2";
                    break;
                case "color":
                    reportArr[i] = "3";
                    break;
                case "cur":
                    reportArr[i] = rptCurId;
                    break;
                case "groupacctamount":
                    reportArr[i] = groupAmtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                case "subacctamoutsum":
                    reportArr[i] = subSumAmtTotal.divide(new BigDecimal(currencyUnit), RoundingMode.HALF_UP);
                    break;
                default:
                    break;
            }
        }
        calcTotalList.add(reportArr);
        DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(calcTotalList, dataSet.getRowMeta());
        // Detail rows are scaled by expressions built from currencyUnit, as in queryByCurrency,
        // before the union with the already scaled total rows.
        dataSet = dataSet.updateFields(new String[]{"amount", "groupacctamount", "subacctamoutsum"}, new String[]{"amount/" + currencyUnit, "groupacctamount/" + currencyUnit, "subacctamoutsum/" + currencyUnit});
        DataSet union = dataSet.union(totalDataSet);
        // Rows order by sort mark, grouping column and currency; sortFields[0] is not used here
        // but sortFields must still have at least three entries.
        return union.orderBy(new String[]{"sort", calcStyle, "currency", sortFields[1], sortFields[2]});
    }

    /**
     * 创建空数据集
     *
     * @return 数据集
     */
    public static DataSet createEmptyDataSet() {
        // Builds the column layout from FIELDS and DATA_TYPES, so an empty result still carries
        // the column names the other methods read.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        return Algo.create("PoolMoneyService.createEmptyDataSet").createDataSet(new ArrayList<>(), rowMeta);
    }
}
