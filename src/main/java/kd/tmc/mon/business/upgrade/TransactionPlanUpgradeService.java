/*
 * Copies each row's fctrlstrategy value into its fctrlstrategy_c column in t_mon_transplan and
 * returns a default RpcResult as JSON. The public upgrade first asks the query service whether any
 * mon_transactionplan records exist. It then reads every row over the TMC route and hands each one
 * to the private upgrade, which issues one UPDATE per row.
 */
package kd.tmc.mon.business.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.constant.RpcResult;

public class TransactionPlanUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TransactionPlanUpgradeService.class);

    public String upgrade(){
        RpcResult result = new RpcResult();
        DynamicObjectCollection transactionPlans = QueryServiceHelper.query("mon_transactionplan", "id", null);
        // With no plans, the empty result is returned and the table is not read or written.
        if (transactionPlans == null || transactionPlans.size() == 0){
            return JSON.toJSONString(result);
        }
        String select = "SELECT FID, fctrlstrategy, fctrlstrategy_c FROM t_mon_transplan";
        DataSet selectSet = DB.queryDataSet("synQuery", DBRouteConst.TMC, select);
        if (null != selectSet) {
            Iterator<Row> rowIterator = selectSet.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                upgrade(row);
            }
            selectSet.close();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 回写多文本
     * @param row
     */
    private void upgrade(Row row){
        Long id = (Long) row.get("FID");
        Object ctrlStrategy = row.get("fctrlstrategy");
        // A null strategy leaves that row's fctrlstrategy_c as it was.
        if (ctrlStrategy == null){
            return;
        }
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        String sql = "update t_mon_transplan set fctrlstrategy_c = ? where fid = ?";
        // String.valueOf turns the column value into text whatever its type, and the parameters go
        // in the order of the ? placeholders, so the value comes before the id.
        params.add(new SqlParameter(":fctrlstrategy_c", java.sql.Types.VARCHAR, String.valueOf(ctrlStrategy)));
        params.add(new SqlParameter(":fid", java.sql.Types.BIGINT, id));
        DB.execute(DBRouteConst.TMC, sql, params.toArray(new SqlParameter[0]));
    }
}
