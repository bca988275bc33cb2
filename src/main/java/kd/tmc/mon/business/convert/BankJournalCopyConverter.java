/*
 * Supplies the field map used by AbstractBillConverter to copy a cas_bankjournal bill into a new
 * mon_bankjournal bill. The source id lands in bankjournalid and the source billno in
 * bankjounalbillno. Every other field keeps its name, and both the reference fields and their _id
 * columns are copied. Each getMapper call builds a new map, so callers may change the result
 * without affecting later conversions.
 */
package kd.tmc.mon.business.convert;

import java.util.HashMap;
import java.util.Map;

public class BankJournalCopyConverter extends AbstractBillConverter {

    @Override
    public Map<String, String> getMapper() {
        // 47 entries are added, which stays below the 60 that an initial capacity of 80 holds at
        // the default load factor, so the map never resizes.
        Map<String, String> field = new HashMap<String, String>(80);
        // The source id is kept in a separate field because the target bill receives its own newly
        // generated primary key.
        field.put("bankjournalid", "id");
        field.put("bankjounalbillno", "billno");
        field.put("billstatus", "billstatus");
        field.put("creator", "creator");
        field.put("modifier", "modifier");
        field.put("auditor", "auditor");
        field.put("auditdate", "auditdate");
        field.put("modifytime", "modifytime");
        field.put("createtime", "createtime");
        field.put("org", "org");
        field.put("bizdate", "bizdate");
        field.put("bookdate", "bookdate");
        field.put("period", "period");
        field.put("accountbank", "accountbank");
        field.put("debitamount", "debitamount");
        field.put("creditamount", "creditamount");
        field.put("direction", "direction");
        field.put("source", "source");
        field.put("exchangerate", "exchangerate");
        field.put("localamount", "localamount");
        field.put("settlementnumber", "settlementnumber");
        field.put("oppunit", "oppunit");
        field.put("oppbank", "oppbank");
        field.put("oppacctnumber", "oppacctnumber");
        field.put("cashier", "cashier");
        field.put("sourcebillnumber", "sourcebillnumber");
        field.put("settlementtype", "settlementtype");
        field.put("sourcebillid", "sourcebillid");
        field.put("sourcebilltype", "sourcebilltype");
        field.put("relatedbizdate", "relatedbizdate");
        field.put("ticketnumber", "ticketnumber");
        field.put("lineno", "lineno");
        field.put("batchno", "batchno");
        field.put("bankcheckflag", "bankcheckflag");
        field.put("description", "description");
        field.put("currency", "currency");
        field.put("basecurrency", "basecurrency");
        field.put("creator_id", "creator_id");
        field.put("modifier_id", "modifier_id");
        field.put("auditor_id", "auditor_id");
        field.put("org_id", "org_id");
        field.put("period_id", "period_id");
        field.put("accountbank_id", "accountbank_id");
        field.put("cashier_id", "cashier_id");
        field.put("settlementtype_id", "settlementtype_id");
        field.put("currency_id", "currency_id");
        field.put("basecurrency_id", "basecurrency_id");
        return field;
    }

    @Override
    public String getSourceEntityKey() {
        return "cas_bankjournal";
    }

    @Override
    public String getTargetEntityKey() {
        return "mon_bankjournal";
    }

}
