// Stand-in for the host platform's in-memory data engine (kd.bos.algo): an immutable in-memory table
// whose operations each return a new set, so it can be iterated any number of times.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.dataset.groupby.GroupByRow;

public class DataSet implements Iterable<Row> {

    /** "expr as alias" or "expr alias"; the alias is a plain identifier. */
    private static final Pattern ALIAS = Pattern.compile("(.+?)\\s+(?:as\\s+)?([A-Za-z_]\\w*)",
            Pattern.CASE_INSENSITIVE);

    final RowMeta meta;
    final List<Object[]> rows;

    /** Copies every row, padding short rows with nulls (and cutting long ones) to the column count. */
    DataSet(RowMeta meta, Collection<Object[]> source) {
        this.meta = meta;
        this.rows = new ArrayList<>(source.size());
        for (Object[] values : source) {
            rows.add(values == null ? new Object[meta.size()] : Arrays.copyOf(values, meta.size()));
        }
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Unlike the platform's DataSet, which one pass uses up so that copy() is needed to read it
     * again, each call here starts a new pass over the stored rows.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new GroupByRow(meta, it.next());
            }
        };
    }

    /**
     * Does nothing in this stub, whereas the platform's DataSet releases the resources it holds
     * when closed.
     */
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Rows of this set then of the other, matched by position under this set's columns. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all);
    }

    public DataSet select(String[] items) {
        return project(compileAll(items));
    }

    public DataSet addFields(String[] exprs, String[] names) {
        List<Expr> list = columns();
        for (int i = 0; i < exprs.length; i++) {
            list.add(compile(exprs[i]).rename(names[i]));
        }
        return project(list);
    }

    /** Keeps the columns; each named one takes its expression's value, computed from the original row. */
    public DataSet updateFields(String[] fields, String[] exprs) {
        List<Expr> list = columns();
        for (int i = 0; i < fields.length; i++) {
            int index = meta.fieldIndex(fields[i]);
            list.set(index, new Expr(list.get(index).field, compile(exprs[i]).fn));
        }
        return project(list);
    }

    /** Stable sort; each item is a field name, optionally followed by asc or desc. Nulls sort low. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.fieldIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> Values.compare(a[i], b[i]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            order = order.thenComparing(desc ? byField.reversed() : byField);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    private List<Expr> columns() {
        List<Expr> list = new ArrayList<>();
        for (int i = 0; i < meta.size(); i++) {
            list.add(column(i));
        }
        return list;
    }

    private Expr column(int i) {
        return new Expr(meta.getFields()[i], values -> values[i]);
    }

    private DataSet project(List<Expr> exprs) {
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = exprs.get(i).field;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(Expr.evaluate(exprs, row));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    List<Expr> compileAll(String[] items) {
        List<Expr> list = new ArrayList<>(items.length);
        for (String item : items) {
            list.add(compile(item));
        }
        return list;
    }

    /** Compiles one select item against this set's columns. */
    Expr compile(String item) {
        String text = item.trim();
        Matcher m = ALIAS.matcher(text);
        return m.matches() ? operand(m.group(1).trim()).rename(m.group(2)) : operand(text);
    }

    private Expr operand(String text) {
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            String value = text.substring(1, text.length() - 1);
            return new Expr(new Field(text, DataType.StringType), values -> value);
        }
        if (text.matches("-?\\d+")) {
            long n = Long.parseLong(text);
            if (n == (int) n) {
                Integer value = (int) n;
                return new Expr(new Field(text, DataType.IntegerType), values -> value);
            }
            return new Expr(new Field(text, DataType.LongType), values -> n);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            BigDecimal value = new BigDecimal(text);
            return new Expr(new Field(text, DataType.BigDecimalType), values -> value);
        }
        int slash = text.lastIndexOf('/');
        if (slash > 0) {
            Function<Object[], Object> left = operand(text.substring(0, slash).trim()).fn;
            Function<Object[], Object> right = operand(text.substring(slash + 1).trim()).fn;
            return new Expr(new Field(text, DataType.BigDecimalType), values -> {
                BigDecimal a = Values.toBigDecimal(left.apply(values));
                BigDecimal b = Values.toBigDecimal(right.apply(values));
                return a == null || b == null ? null : a.divide(b, MathContext.DECIMAL128);
            });
        }
        return column(meta.fieldIndex(text));
    }

    /** A compiled expression: the output column and how to compute it from a source row. */
    static final class Expr {

        final Field field;
        final Function<Object[], Object> fn;

        Expr(Field field, Function<Object[], Object> fn) {
            this.field = field;
            this.fn = fn;
        }

        Expr rename(String name) {
            return new Expr(new Field(name, field.getDataType()), fn);
        }

        static Object[] evaluate(List<Expr> exprs, Object[] row) {
            Object[] out = new Object[exprs.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = exprs.get(i).fn.apply(row);
            }
            return out;
        }
    }
}
