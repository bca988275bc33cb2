// Stand-in for the host platform's ORM: value conversions between property kinds and the H2 store.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Conv {
    private Conv() {
    }

    /** The value a new object starts with for a property of that kind. */
    public static Object defaultValue(String kind) {
        switch (kind) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "amount":
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The H2 column definition for a property of that kind. */
    public static String sqlType(String kind) {
        switch (kind) {
            case "text":
                return "VARCHAR DEFAULT ''";
            case "int":
                return "INT DEFAULT 0";
            case "amount":
                return "DECIMAL(23,2) DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            default:
                return "BIGINT DEFAULT 0";
        }
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static String toText(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof Timestamp)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    /** Converts a value to the property kind's type; null stays null. */
    public static Object toKind(String kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return toText(value);
            case "int":
                return (int) toLong(value);
            case "amount":
            case "decimal":
                return toDecimal(value);
            case "date":
                return toDate(value);
            case "boolean":
                return toBoolean(value);
            default:
                return toLong(value);
        }
    }

    /** A value as bound to a statement: dates as timestamps, numbers written 0 when null. */
    public static Object toDb(String kind, Object value) {
        Object converted = toKind(kind, value);
        if (converted instanceof Date) {
            return new Timestamp(((Date) converted).getTime());
        }
        if (converted == null && !"date".equals(kind) && !"text".equals(kind)) {
            return toKind(kind, 0);
        }
        return converted;
    }
}
