// Stand-in for the host platform's in-memory data engine (kd.bos.algo): collects positional rows into a set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** The values are copied, so the caller may reuse the array. */
    public DataSetBuilder append(Object[] values) {
        rows.add(values == null ? null : values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
