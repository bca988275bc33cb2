// Stand-in for the host platform's base data service: base data belongs to the org that created
// it (createorg), and exchange rates are rows of bd_exrate (table, from and to currency, rate,
// effective date).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSub) {
        return new QFilter("createorg", "in", orgIds);
    }

    /** The rate in force on that date (the latest one effective by then), or null. */
    public static BigDecimal getExchangeRate(long tableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId).and("effdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{filter}, "effdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
