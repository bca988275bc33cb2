// Stand-in for the host platform's in-memory data engine (kd.bos.algo): the row type every set yields.
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class GroupByRow extends Row {

    public GroupByRow(RowMeta meta, Object[] values) {
        super(meta, values);
    }

    public RowMeta getRowMeta() {
        return meta;
    }
}
