/*
 * Flags one bank journal record against its org's transaction plan and finds other records that
 * look like duplicates of it. getMetchResult reads the plan's three serialized conditions and its
 * day count. It checks each condition through isMatch, using one field map built by
 * getFilterProperties, and writes each outcome as a "1" or "0" flag on the record. It then scans
 * the supplied records, using isDiffDays as the date test, and marks each counterpart it keeps as
 * doubtful. The caller's objects are changed in place, so later calls see flags set by earlier
 * ones.
 */
package kd.tmc.mon.business.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.common.builder.FormulaGetHandle;
import kd.tmc.mon.common.builder.IGetValueHandle;
import kd.tmc.mon.common.builder.ISingleTaskContext;
import kd.tmc.mon.common.builder.SingleTaskContext;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.common.util.MonDateUtils;

/**
 * 银行日记账交易匹配工具方法
 */
public class TradeMatchHelper {

    /**
     * Returns null when the org has no plan or the record has no bookdate. In the second case the
     * three condition flags are already set but isdoubt is left untouched. Otherwise it returns
     * the kept counterparts keyed by bankjournalid, empty when none match.
     */
    public static Map<Long, DynamicObject> getMetchResult(DynamicObject info, List<DynamicObject> dbbills) {
        long orgId = info.getLong("org");
        QFilter qFilter = new QFilter(String.format("%s.%s", "entryentity", "e_org"), "=", orgId);
        List<String> lstField = Arrays.asList("amountconditon_real_Tag","sensitivecondition_real_Tag","focusconditon_real_Tag","questionconditon");
        // The plan is found through any of its entry rows whose e_org is this record's org.
        DynamicObject tradeObject = QueryServiceHelper.queryOne("mon_transactionplan", String.join(",", lstField), new QFilter[]{qFilter});
        if (MonHelper.isNotEmpty(tradeObject)){
            // Built once here and shared by all three condition checks.
            Map<String, DynamicProperty> fldProperties = getFilterProperties(info);
            boolean isMatch = isMatch(info,tradeObject.getString("amountconditon_real_Tag"), fldProperties);
            info.set("islargeamount",isMatch?"1":"0");
            isMatch = isMatch(info,tradeObject.getString("sensitivecondition_real_Tag"), fldProperties);
            info.set("issensitive",isMatch?"1":"0");
            isMatch = isMatch(info,tradeObject.getString("focusconditon_real_Tag"), fldProperties);
            info.set("isattention",isMatch?"1":"0");
            int days = tradeObject.getInt("questionconditon");
            if (MonHelper.isEmpty(info.getDate("bookdate"))){
                return null;
            }
            // Both bounds come from bookdate and days through MonDateUtils; the filter below tests
            // candidates against these bounds, not against bookdate itself.
            Date beginDate = MonDateUtils.getLastDay(info.getDate("bookdate"),days);
            Date endDate = MonDateUtils.getNextDay(info.getDate("bookdate"),days);
            // A candidate must be a different journal with the same bank account, opposite account
            // number, direction, credit amount and debit amount. Its bookdate must also lie between
            // the bounds, that is within the window's width (2 * days) of each bound; a null
            // bookdate on either side fails the date test.
            List<DynamicObject> collDB = dbbills.stream().filter( v-> info.getLong("bankjournalid") != v.getLong("bankjournalid") && isDiffDays(v.getDate("bookdate"), beginDate, 2 * days) && isDiffDays(endDate,v.getDate("bookdate"), 2 * days) && v.getLong("accountbank_id") == info.getLong("accountbank") && Objects.equals(v.getString("oppacctnumber"), info.getString("oppacctnumber"))
                    && v.getLong("direction") == info.getLong("direction") && v.getBigDecimal("creditamount").compareTo(info.getBigDecimal("creditamount")) == 0 && v.getBigDecimal("debitamount").compareTo(info.getBigDecimal("debitamount")) == 0).collect(Collectors.toList());
            int count = collDB.size();
            // Any kept candidate makes this record doubtful as well; with none, isdoubt is reset
            // to "0".
            info.set("isdoubt", count>0 ? "1" : "0");
            // Order follows dbbills; a repeated bankjournalid keeps its first position but holds
            // the last object.
            Map<Long, DynamicObject> resultMap = new LinkedHashMap<Long, DynamicObject>(10);
            for (DynamicObject bill : collDB){
                // Sets the flag on the caller's own object, so it stays set in dbbills for records
                // processed later.
                bill.set("isdoubt", "1");
                resultMap.put(bill.getLong("bankjournalid"),bill);
            }
            return resultMap;
        }
        return null;
    }

    /**
     * Collects dotted property paths from mon_bankjournal metadata and resolves each against the
     * record's own type, giving the formula evaluator its field lookup. Only properties with a
     * non-blank alias count. A basedata property becomes "parent.child" paths, and a basedata
     * child becomes "parent.child.grandchild"; nothing deeper is expanded.
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("mon_bankjournal");
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            // The "_id" test applies only at the top level; nested names are not checked.
            if (propName.contains("_id")){
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp)property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp)prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            String prdName = secPropName + "." + tp.getName();
                            selProps.add(prdName);
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
            } else {
                selProps.add(propName);
            }
        }
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            // Every collected path gets an entry, holding whatever getProperty returns for it on
            // the record's type.
            DynamicProperty dynamicProperty = dType.getProperty(prop);
            fldProperties.put(prop,dynamicProperty);
        }

        return fldProperties;
    }

    /**
     * Evaluates one serialized condition against the record; an empty string, or a condition whose
     * built formula is empty, gives false.
     */
    private static boolean isMatch(DynamicObject object, String filterStr, Map<String,DynamicProperty> fldProperties) {
        boolean isMatch = false;
        if (MonHelper.isNotEmpty(filterStr)) {
            // The string is the JSON form of a CRCondition; buildFullFormula turns it into a
            // formula over mon_bankjournal fields.
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("mon_bankjournal");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (MonHelper.isNotEmpty(baseFilterStr)) {
                // Boolean.FALSE is the handle's default value; the answer comes from
                // GetVchFldValue with the prepared field map.
                IGetValueHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                isMatch = basebillFilterHandle.GetVchFldValue(fldProperties,object, null);
            }
        }
        return isMatch;
    }

    /**
     * Both dates are normalized with getDataFormat before the difference, and the absolute value
     * makes argument order irrelevant. Example: with days 3 the caller passes 6, so a difference
     * of 6 or -6 passes and 7 fails. A null date always fails.
     */
    private static boolean isDiffDays(Date beginDate ,Date endDate, int days){
       if (MonHelper.isEmpty(beginDate) || MonHelper.isEmpty(endDate)){
           return false;
       }
       beginDate = MonDateUtils.getDataFormat(beginDate, true);
       endDate = MonDateUtils.getDataFormat(endDate, true);
       int diffDays = MonDateUtils.getDiffDays(beginDate, endDate);
       // 判断时间间隔 不大于输入值，可疑单据
       return Math.abs(diffDays)<= days;
    }
}
