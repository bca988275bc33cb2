// Stand-in for the host platform's in-memory data engine (kd.bos.algo): entry point creating sets and builders.
package kd.bos.algo;

import java.util.Collection;

public final class Algo {

    private Algo() {
    }

    /** The key only labels the caller on the real platform; it has no effect here. */
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
