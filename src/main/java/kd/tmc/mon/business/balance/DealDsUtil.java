/*
 * Left-joins a lookup DataSet onto a base set by one key pair, keeping every base column plus the
 * named lookup columns. When there is no lookup set, it appends the same columns as constant
 * expressions, so downstream code always finds them.
 */
package kd.tmc.mon.business.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;

public class DealDsUtil{
    public static DataSet getLeftJoinDs(DataSet left_ds, DataSet right_ds,
                                        String left_onField, String right_onField, String[] sel_Fields){
        // With a lookup set, base rows that have no match remain in the result.
        if(right_ds != null){
            //获取左表字段
            left_ds = left_ds.join(right_ds, JoinType.LEFT)
                    .on(left_onField,right_onField)
                    .select(getDsFields(left_ds),
                            sel_Fields).finish();
        } else {
            left_ds = addFields(left_ds, sel_Fields);
        }
        return left_ds;
    }
    private static String[] getDsFields(DataSet ds){
        return ds.getRowMeta().getFieldNames();
    }

    private static DataSet addFields(DataSet ds, String... fields){
        return ds.addFields(addBlankFields(fields), fields);
    }

    /**
     * Builds one constant expression per field: famtdecimal and fexchgRate (case-insensitive) get
     * numeric 0, and everything else gets an empty string. For example, fcurrencyname,
     * famtdecimal, fsign gives '', 0, ''.
     */
    private static String[] addBlankFields(String... fields){
        int size = fields.length;
        List<String> returns = new ArrayList<>(size);
        for (String field : fields) {
            if (field.equalsIgnoreCase("famtdecimal") || field.equalsIgnoreCase("fexchgRate")) {
                returns.add("0");
            }
            else{
            	returns.add("''");
            }
        }
        return returns.toArray(new String[0]);
    }

}
