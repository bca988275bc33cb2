// Stand-in for the host platform's database access: raw SQL on the H2 store that holds every
// entity's table.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.Store;

public class DB {
    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Store.toDataSet(algoKey, Store.raw(sql));
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return Store.raw(sql, values).length > 1;
    }
}
