// Stand-in for the host platform's in-memory data engine (kd.bos.algo): an equi-join of two sets on one field each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftOn;
    private String rightOn;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftOn = leftField;
        this.rightOn = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /**
     * Output columns are the selected left items then the selected right items. Keys match by value
     * (numbers by amount), a null key matches nothing, and each right match gives one row; with
     * LEFT, an unmatched left row is kept once with nulls on the right.
     */
    public DataSet finish() {
        int li = left.meta.fieldIndex(leftOn);
        int ri = right.meta.fieldIndex(rightOn);
        List<DataSet.Expr> ls = left.compileAll(leftFields != null ? leftFields : left.meta.getFieldNames());
        List<DataSet.Expr> rs = right.compileAll(rightFields != null ? rightFields : right.meta.getFieldNames());
        Field[] fields = new Field[ls.size() + rs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = i < ls.size() ? ls.get(i).field : rs.get(i - ls.size()).field;
        }
        Map<Object, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            if (r[ri] != null) {
                index.computeIfAbsent(Values.key(r[ri]), k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object[]> matches = l[li] == null ? null : index.get(Values.key(l[li]));
            if (matches == null) {
                if (type == JoinType.LEFT) {
                    out.add(combine(DataSet.Expr.evaluate(ls, l), new Object[rs.size()]));
                }
                continue;
            }
            for (Object[] r : matches) {
                out.add(combine(DataSet.Expr.evaluate(ls, l), DataSet.Expr.evaluate(rs, r)));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static Object[] combine(Object[] a, Object[] b) {
        Object[] row = new Object[a.length + b.length];
        System.arraycopy(a, 0, row, 0, a.length);
        System.arraycopy(b, 0, row, a.length, b.length);
        return row;
    }
}
