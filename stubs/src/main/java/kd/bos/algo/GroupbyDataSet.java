// Stand-in for the host platform's in-memory data engine (kd.bos.algo): grouping with sum/max aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final int[] keys;
    private final List<Integer> aggregated = new ArrayList<>();
    private final List<Boolean> summed = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = source.meta.fieldIndex(fields[i]);
        }
    }

    /** Sum of the non-null values, null when there are none. */
    public GroupbyDataSet sum(String field) {
        return add(field, true);
    }

    /** Largest non-null value in natural order, null when there are none. */
    public GroupbyDataSet max(String field) {
        return add(field, false);
    }

    private GroupbyDataSet add(String field, boolean sum) {
        aggregated.add(source.meta.fieldIndex(field));
        summed.add(sum);
        return this;
    }

    /** One row per distinct key, in first-seen order: the group fields, then the aggregates. */
    public DataSet finish() {
        Field[] in = source.meta.getFields();
        Field[] out = new Field[keys.length + aggregated.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = in[i < keys.length ? keys[i] : aggregated.get(i - keys.length)];
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Values.key(row[k]));
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[out.length];
                for (int i = 0; i < keys.length; i++) {
                    acc[i] = row[keys[i]];
                }
                groups.put(key, acc);
            }
            for (int j = 0; j < aggregated.size(); j++) {
                Object v = row[aggregated.get(j)];
                Object current = acc[keys.length + j];
                if (v == null) {
                    continue;
                }
                if (summed.get(j)) {
                    BigDecimal d = Values.toBigDecimal(v);
                    acc[keys.length + j] = current == null ? d : d == null ? current : ((BigDecimal) current).add(d);
                } else if (current == null || Values.compare(v, current) > 0) {
                    acc[keys.length + j] = v;
                }
            }
        }
        for (Object[] acc : groups.values()) {
            for (int j = 0; j < aggregated.size(); j++) {
                DataType type = out[keys.length + j].getDataType();
                Object v = acc[keys.length + j];
                if (summed.get(j) && v != null && (type == DataType.LongType || type == DataType.IntegerType)) {
                    long n = ((BigDecimal) v).longValue();
                    acc[keys.length + j] = type == DataType.LongType ? (Object) n : (Object) (int) n;
                }
            }
        }
        return new DataSet(new RowMeta(out), groups.values());
    }
}
