// Stand-in for the host platform's in-memory data engine (kd.bos.algo): value conversion and comparison helpers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

final class Values {

    private Values() {
    }

    /** Numbers and numeric text as BigDecimal; null and blank text give null. */
    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String text = v.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** A form of the value whose equals/hashCode match by value: numbers by amount, dates by instant. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Natural order with nulls first; numbers by value, dates by instant, otherwise compareTo or text. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
