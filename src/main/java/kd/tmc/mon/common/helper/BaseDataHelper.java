package kd.tmc.mon.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base data lookups for the reports.
 */
public class BaseDataHelper {

    /**
     * The rate from each source currency to the report currency on that date, from the org's
     * exchange-rate table: 1 for the report currency itself, 0 where no rate is in force.
     */
    public static Map<Long, BigDecimal> getExchangeRate(List<Long> srcCurIds, Long rptCurId, long orgId, Date date) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable",
                new QFilter[]{new QFilter("id", "=", orgId)});
        long tableId = org == null ? 0L : org.getLong("exratetable");
        Map<Long, BigDecimal> rates = new HashMap<>(srcCurIds.size());
        for (Long srcCurId : srcCurIds) {
            BigDecimal rate = srcCurId.equals(rptCurId) ? BigDecimal.ONE
                    : BaseDataServiceHelper.getExchangeRate(tableId, srcCurId, rptCurId, date);
            rates.put(srcCurId, rate == null ? BigDecimal.ZERO : rate);
        }
        return rates;
    }
}
