/*
 * Copies cashier bank journal records into the monitoring journal and fills in their monitoring
 * fields. casFetch and monFetch read cas_bankjournal and mon_bankjournal sorted by bookdate.
 * convertor turns source records into target objects, and journalToAccounts copies amounts into
 * AccountBalanceMode values. updateBillValue is the central step: for each record it fills
 * counterpart info from the source bill, derives the internal flag, and runs TradeMatchHelper for
 * the risk and doubt flags. It then writes only those fields back through
 * SaveServiceHelper.update.
 */
package kd.tmc.mon.business.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mon.business.convert.BankJournalCopyConverter;
import kd.tmc.mon.business.match.TradeMatchHelper;
import kd.tmc.mon.business.mode.AccountBalanceMode;
import kd.tmc.mon.common.helper.MonHelper;

public class BankJournalHelper {

    /**
     * Logs under the SynDataFacade category, not this class.
     */
    private static Log logger = LogFactory.getLog(SynDataFacade.class);

    public static Map<Long, DynamicObject> convertor(List<DynamicObject> bills){
        BankJournalCopyConverter converter = new BankJournalCopyConverter();
        // Keyed by source id in input order; a repeated id keeps the conversion of its last
        // occurrence.
        Map<Long, DynamicObject> monJournalMap = new LinkedHashMap<>(10);
        for (DynamicObject object : bills){
            monJournalMap.put(object.getLong("id"),converter.convertToTargetBill(object));
        }
        return monJournalMap;
    }

    public static List<AccountBalanceMode> journalToAccounts(List<DynamicObject> journalLst) {
        // Copies org, date, account, currency and both amounts only; id, group, balances and trade
        // counts keep the AccountBalanceMode defaults.
        return journalLst.stream().map(t -> {
            AccountBalanceMode model = new AccountBalanceMode();
            model.setOrgId(t.getLong("org"));
            model.setBookDate(t.getDate("bookdate"));
            model.setBankAccount(t.getLong("accountbank"));
            model.setCurrency(t.getLong("currency"));
            model.setCreditAmount(t.getBigDecimal("creditamount"));
            model.setDebitAmount(t.getBigDecimal("debitamount"));
            return model;
        }).collect(Collectors.toList());
    }

    public static List<DynamicObject> casFetchAll(){
        // Source records already linked from mon_bankjournal rows with isupdatebalance true are
        // left out of the fetch.
        Set<Long> bankJournalIds = getBankJournalIds();
        QFilter qFilter = new QFilter("id","not in",bankJournalIds);
        return casFetch(qFilter);
    }

    /**
     * 提取数据
     * @return List DynamicObject
     */
    public static List<DynamicObject> casFetch(QFilter... qFilters){
        DynamicObjectCollection casBankJournal = QueryServiceHelper.query("cas_bankjournal",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime," +
                        "org,bizdate,bookdate,period,accountbank,debitamount," +
                        "creditamount,direction,source,exchangerate,localamount," +
                        "settlementnumber,oppunit,oppbank,oppacctnumber,cashier," +
                        "sourcebillnumber,settlementtype,sourcebillid,sourcebilltype,relatedbizdate," +
                        "ticketnumber,lineno,batchno,bankcheckflag,description," +
                        "currency,basecurrency,creator_id,modifier_id,auditor_id ," +
                        "org_id,period_id,accountbank_id,cashier_id,settlementtype_id," +
                        "currency_id,basecurrency_id",
                qFilters,"bookdate asc");
        // Returned as queried, sorted by bookdate ascending, so callers see older records first.
        return casBankJournal;
    }
    /**
     * 提取数据id
     * @return List Long
     */
    public static List<Long> casFetch(String fields,QFilter... filters){
        // With no filters given, every record whose id is not 0 and whose bookdate is not null is
        // read. Only the id column of the result is used, so fields must include id.
        if (MonHelper.isEmpty(filters)){
            filters = new QFilter[] {new QFilter("id","not in",0L), new QFilter("bookdate","is not null",null)};
        }
        DynamicObjectCollection casBankJournal = QueryServiceHelper.query("cas_bankjournal",
                fields,
                filters,"bookdate asc");
        return casBankJournal.stream().map(value -> value.getLong("id")).collect(Collectors.toList());
    }

    public static List<DynamicObject> monFetchAll(){
        QFilter qFilter = new QFilter("id","not in",0L);
        return monFetch(qFilter);
    }

    /**
     * 提取数据
     * @return List DynamicObject
     */
    public static List<DynamicObject> monFetch(QFilter... qFilters){
        // Same columns as casFetch, plus the link back to the source record and the flag and
        // counterpart fields that updateBillValue writes.
        DynamicObjectCollection monBankJournal = QueryServiceHelper.query("mon_bankjournal",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime," +
                        "org,bizdate,bookdate,period,accountbank,debitamount," +
                        "creditamount,direction,source,exchangerate,localamount," +
                        "settlementnumber,oppunit,oppbank,oppacctnumber,cashier," +
                        "sourcebillnumber,settlementtype,sourcebillid,sourcebilltype,relatedbizdate," +
                        "ticketnumber,lineno,batchno,bankcheckflag,description," +
                        "currency,basecurrency,creator_id,modifier_id,auditor_id ," +
                        "org_id,period_id,accountbank_id,cashier_id,settlementtype_id," +
                        "currency_id,basecurrency_id,bankjournalid," +
                        "acctgroup_id,isinternal,recpaytype,recpaytypeid_id,recpayertype,recpayer_id,islargeamount,issensitive,isattention,isdoubt,isupdatebalance",
                qFilters,"bookdate asc");
        return monBankJournal;
    }
    /**
     * 提取数据id
     * @return List Long
     */
    public static List<Long> monFetch(String fields,QFilter... filters){
        // Unlike the cas version, this default does not exclude null bookdates.
        if (MonHelper.isEmpty(filters)){
            filters = new QFilter[] {new QFilter("id","not in",0L)};
        }
        DynamicObjectCollection monJournals = QueryServiceHelper.query("mon_bankjournal",
                fields,
                filters,"bookdate asc");
        return monJournals.stream().map(value -> value.getLong("id")).collect(Collectors.toList());
    }

    public static Set<Long> getBankJournalIds(){
        QFilter upFilter = new QFilter("isupdatebalance","=",Boolean.TRUE);
        DynamicObjectCollection monBankJournal = QueryServiceHelper.query("mon_bankjournal",
                "bankjournalid",new QFilter[] {upFilter});
        // Collected into a set, so a source id linked from several monitoring rows appears once.
        return monBankJournal.stream().map(v -> v.getLong("bankjournalid")).collect(Collectors.toSet());
    }

    /**
     * rangJournal holds the records to process, and journalAll is the pool TradeMatchHelper
     * searches for counterparts. Both the map and the objects in it are changed in place.
     */
    public static void updateBillValue(Map<Long,DynamicObject> rangJournal, List<DynamicObject> journalAll){
        Map<Long,DynamicObject> dbUpdateBill = new LinkedHashMap<>(10);
        if (MonHelper.isNotEmpty(rangJournal)){
            logger.info("BankJournalHelper-updateBillValue:rangJournal:"+rangJournal.size());
        }
        Set<Map.Entry<Long, DynamicObject>> entries = rangJournal.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : entries){
            DynamicObject bill = entry.getValue();
            // Set on the in-memory record only; the objects saved below do not carry this field.
            bill.set("isupdatebalance",Boolean.FALSE);
            // Must run before isInternal, which reads the recpayertype and recpayer_id this call
            // fills in.
            updateRecPayInfo(bill);
            // 是否内部往来
            bill.set("isinternal", isInternal(bill));

            // 返回可疑单据集合
            Map<Long, DynamicObject> result = TradeMatchHelper.getMetchResult(bill, journalAll);
            if (MonHelper.isNotEmpty(result)){
                // Counterparts from journalAll are keyed by bankjournalid, so one found by several
                // records is saved once.
                dbUpdateBill.putAll(result);
            }
            logger.info("BankJournalHelper-updateBillValue:updateBill");
        }
        // Merges the counterparts into the caller's map so they are saved along with the processed
        // records.
        rangJournal.putAll(dbUpdateBill);
        List<DynamicObject> journalLst = rangJournal.values().stream().map(journal -> {
            // A fresh object holding only the id and the listed fields, so update writes those
            // columns and leaves the rest of each stored row as it is.
            DynamicObject mode = BusinessDataServiceHelper.newDynamicObject("mon_bankjournal");
            mode.set("id",journal.getLong("id"));
            mode.set("isinternal",journal.getString("isinternal"));
            mode.set("islargeamount",journal.getString("islargeamount"));
            mode.set("issensitive",journal.getString("issensitive"));
            mode.set("isattention",journal.getString("isattention"));
            mode.set("isdoubt",journal.getString("isdoubt"));
            mode.set("recpaytype",journal.getString("recpaytype"));
            mode.set("recpaytypeid_id",journal.getLong("recpaytypeid_id"));
            mode.set("recpayertype",journal.getString("recpayertype"));
            mode.set("recpayer_id",journal.getLong("recpayer_id"));
            return  mode;
        }).collect(Collectors.toList());
        SaveServiceHelper.update(journalLst.toArray(new DynamicObject[0]));
    }

    private static void updateRecPayInfo(DynamicObject bill) {
        // The guard checks sourcebilltype and sourcebillnumber, but the lookup uses sourcebillid.
        // If the guard fails, the type is not listed or the source bill is not found, the
        // counterpart fields keep their previous values.
        if (MonHelper.isNotEmpty(bill.getString("sourcebilltype")) && MonHelper.isNotEmpty(bill.getString("sourcebillnumber"))) {
            DynamicObject billInfo = null;
            String billType = bill.getString("sourcebilltype");
            String billId = bill.getString("sourcebillid");
            QFilter[] qFilters = new QFilter[]{new QFilter("id","=", billId)};
            switch (billType){
                case "cas_paybill":
//                    付款：业务收付类型“收款方类型”+“收款方全称”
                     billInfo = QueryServiceHelper.queryOne("cas_paybill", "paymenttype,payeetype,payee", qFilters);
                    if (MonHelper.isNotEmpty(billInfo)) {
                        bill.set("recpaytype","cas_paymentbilltype");
                        bill.set("recpaytypeid_id",billInfo.getLong("paymenttype"));
                        bill.set("recpayertype",billInfo.getString("payeetype"));
                        bill.set("recpayer_id",billInfo.getLong("payee"));
                    }
                    break;
                case "cas_recbill":
//                    收款：业务收付类型“收款类型” + 业务收付类型“业务收付类型”
                     billInfo = QueryServiceHelper.queryOne("cas_recbill", "receivingtype,payertype,payer", qFilters);
                    if (MonHelper.isNotEmpty(billInfo)) {
                        bill.set("recpaytype","cas_receivingbilltype");
                        bill.set("recpaytypeid_id",billInfo.getLong("receivingtype"));
                        bill.set("recpayertype",billInfo.getString("payertype"));
                        bill.set("recpayer_id",billInfo.getLong("payer"));
                    }

                    break;
                case "cas_agentpaybill":
                    // 代付：业务收付类型“收款方类型” + 业务收付类型“收款方全称”
                    billInfo = QueryServiceHelper.queryOne("cas_agentpaybill", "paymenttype,payeetype,entry.payee", qFilters);
                    if (MonHelper.isNotEmpty(billInfo)) {
                        bill.set("recpaytype","cas_paymentbilltype");
                        bill.set("recpaytypeid_id",billInfo.getLong("paymenttype"));
                        bill.set("recpayertype",billInfo.getString("payeetype"));
                        bill.set("recpayer_id",billInfo.getLong("entry.payee"));
                    }

                    break;
                default:
                    break;
            }

        }
    }

    private static boolean isInternal(DynamicObject bill) {
        String recpayertype = bill.getString("recpayertype");
        Long recpayer = bill.getLong("recpayer_id");
        // Only suppliers and customers can count as internal. A zero payer id, an empty type, any
        // other type, a missing record or any exception gives false.
        if (recpayer != 0L && !MonHelper.isEmpty(recpayertype)) {
            if (recpayertype.equals("bd_supplier") || recpayertype.equals("bd_customer")) {
                try {
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(recpayer, recpayertype);
                    if (!MonHelper.isNotEmpty(object)) {
                        return false;
                    }

                    // Internal means the loaded record's internal_company_id is greater than 0.
                    return object.getLong("internal_company_id") > 0L;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void clearBankJournal(){
        // Matches every row whose id is not 0.
        QFilter[] filters = new QFilter[] {new QFilter("id","not in",0L)};
        deleteBankJournal(filters);
    }

    public static void deleteBankJournal(QFilter... filters){
        // Filters are passed through unchanged, so the caller alone decides which rows are
        // deleted.
        DeleteServiceHelper.delete("mon_bankjournal",filters);
    }
}
