// Stand-in for the host platform's in-memory data engine (kd.bos.algo): the column types.
package kd.bos.algo;

public final class DataType {

    public static final DataType IntegerType = new DataType();
    public static final DataType LongType = new DataType();
    public static final DataType StringType = new DataType();
    public static final DataType DateType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType BooleanType = new DataType();

    private DataType() {
    }
}
