// Stand-in for the host platform's in-memory data engine (kd.bos.algo): one row read by column name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public abstract class Row {

    protected final RowMeta meta;
    private final Object[] values;

    protected Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.fieldIndex(name);
        return i < values.length ? values[i] : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        BigDecimal d = Values.toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
