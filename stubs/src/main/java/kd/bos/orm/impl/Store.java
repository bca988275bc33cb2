// Stand-in for the host platform's ORM and database: one in-memory H2 database holds every
// entity's table, so entity calls and raw SQL see the same rows. Query paths through basedata and
// entries become LEFT JOINs; filter values are bound as parameters.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Store {
    private static final Pattern ALIASED = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?(\\w+)$");
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static Connection connection;

    private Store() {
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            // The named in-memory H2 database lives only inside this JVM. DB_CLOSE_DELAY=-1 keeps
            // it open after connections close, and all its rows are lost when the process ends,
            // unlike a persistent database.
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                for (MainEntityType type : MetadataServiceHelper.allTypes().values()) {
                    st.execute(ddl(type.getAlias(), "fid BIGINT PRIMARY KEY", type));
                    for (IDataEntityProperty prop : type.getProperties()) {
                        if (prop instanceof EntryProp) {
                            EntryProp entry = (EntryProp) prop;
                            st.execute(ddl(entry.getTable(), "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT",
                                    entry.getDynamicCollectionItemPropertyType()));
                        }
                    }
                }
            }
        }
        return connection;
    }

    private static String ddl(String table, String keys, DynamicObjectType type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + keys);
        for (DynamicProperty prop : columns(type)) {
            if (!Arrays.asList("fid", "fentryid", "fseq").contains(prop.getAlias())) {
                sql.append(", ").append(prop.getAlias()).append(' ').append(Conv.sqlType(prop.getKind()));
            }
        }
        return sql.append(')').toString();
    }

    /** The properties of a type that own a column (x_id shares the column of x). */
    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) prop;
            if (!dp.getAlias().isEmpty() && dp.getIdOf() == null) {
                list.add(dp);
            }
        }
        return list;
    }

    /** Runs SQL with its parameters bound in order; a query gives {names, java types, rows}. */
    public static synchronized Object[] raw(String sql, Object... params) {
        // Every statement runs on the one shared connection, one at a time under the class lock.
        // The connection stays in JDBC's default auto-commit mode, so each statement commits on
        // its own and cannot be rolled back together with others.
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (!ps.execute()) {
                return new Object[]{ps.getUpdateCount()};
            }
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> names = new ArrayList<>();
                List<String> kinds = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i));
                    kinds.add(kindOf(md.getColumnClassName(i)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = Conv.toKind(kinds.get(i), rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new Object[]{names, kinds, rows};
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static String kindOf(String className) {
        switch (className) {
            case "java.lang.Long":
                return "long";
            case "java.lang.Integer":
            case "java.lang.Short":
                return "int";
            case "java.math.BigDecimal":
                return "decimal";
            case "java.lang.Boolean":
                return "boolean";
            case "java.sql.Timestamp":
            case "java.sql.Date":
                return "date";
            default:
                return "text";
        }
    }

    /** Builds a DataSet from the {names, kinds, rows} that raw or query gives. */
    @SuppressWarnings("unchecked")
    public static DataSet toDataSet(String algoKey, Object[] result) {
        List<String> names = (List<String>) result[0];
        List<String> kinds = (List<String>) result[1];
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), dataType(kinds.get(i)));
        }
        return Algo.create(algoKey).createDataSet((List<Object[]>) result[2], new RowMeta(fields));
    }

    private static DataType dataType(String kind) {
        switch (kind) {
            case "text":
                return DataType.StringType;
            case "int":
                return DataType.IntegerType;
            case "amount":
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.LongType;
        }
    }

    /** Flat rows of the select items over an entity: {names, kinds, rows}. */
    public static Object[] query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy) {
        SqlBuilder sql = new SqlBuilder(type);
        List<String> names = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        List<Object> constants = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String expr = item;
            String name = item;
            Matcher m = ALIASED.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                name = m.group(2);
            }
            Object constant = constant(expr);
            if (constant != null) {
                constants.add(constant);
                kinds.add(constant instanceof String ? "text" : constant instanceof Integer ? "int" : "decimal");
            } else {
                String[] col = sql.resolve(expr);
                constants.add(null);
                columns.add(col[0]);
                kinds.add(col[1]);
            }
            names.add(name);
        }
        String where = sql.where(filters);
        StringBuilder order = new StringBuilder(" ORDER BY ");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                order.append(sql.resolve(words[0])[0]).append(words.length > 1 ? " " + words[1] : "").append(", ");
            }
        }
        StringBuilder text = new StringBuilder("SELECT t0.fid");
        for (String column : columns) {
            text.append(", ").append(column);
        }
        text.append(" FROM ").append(sql.from).append(where).append(order).append("t0.fid");
        Object[] result = raw(text.toString(), sql.params.toArray());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] dbRow : castRows(result)) {
            Object[] row = new Object[names.size()];
            int column = 1;
            for (int i = 0; i < row.length; i++) {
                row[i] = constants.get(i) != null ? constants.get(i) : Conv.toKind(kinds.get(i), dbRow[column++]);
            }
            rows.add(row);
        }
        return new Object[]{names, kinds, rows};
    }

    private static Object constant(String expr) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.matches("-?\\d+")) {
            return Integer.valueOf(expr);
        }
        return expr.matches("-?\\d+\\.\\d+") ? new BigDecimal(expr) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> castRows(Object[] result) {
        return (List<Object[]>) result[2];
    }

    /** Query rows as DynamicObjects of a flat type whose properties are the select names. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection toObjects(String entity, Object[] result) {
        List<String> names = (List<String>) result[0];
        List<String> kinds = (List<String>) result[1];
        DynamicObjectType flat = new DynamicObjectType(entity);
        for (int i = 0; i < names.size(); i++) {
            flat.addProperty(new DynamicProperty(names.get(i), "", kinds.get(i), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : castRows(result)) {
            DynamicObject row = new DynamicObject(flat);
            for (int i = 0; i < values.length; i++) {
                row.load(names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The distinct ids of the rows the filters select. */
    public static List<Long> ids(MainEntityType type, QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : castRows(query(type, "id", filters, null))) {
            ids.add((Long) row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** The whole object with its entries, referenced ids kept as ids; null when there is none. */
    public static synchronized DynamicObject load(MainEntityType type, long id) {
        List<Object[]> rows = select(type.getAlias(), "fid", id, type);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject object = fill(new DynamicObject(type), type, rows.get(0));
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryProp entry = (EntryProp) prop;
                DynamicObjectType item = entry.getDynamicCollectionItemPropertyType();
                DynamicObjectCollection collection = object.getDynamicObjectCollection(entry.getName());
                for (Object[] row : select(entry.getTable(), "fid", id, item)) {
                    collection.add(fill(new DynamicObject(item), item, row));
                }
            }
        }
        return object;
    }

    private static List<Object[]> select(String table, String key, long id, DynamicObjectType type) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (DynamicProperty prop : columns(type)) {
            sql.append(prop.getAlias()).append(", ");
        }
        sql.setLength(sql.length() - 2);
        sql.append(" FROM ").append(table).append(" WHERE ").append(key).append(" = ?");
        return castRows(raw(sql + (type instanceof MainEntityType ? "" : " ORDER BY fseq"), id));
    }

    private static DynamicObject fill(DynamicObject object, DynamicObjectType type, Object[] row) {
        List<DynamicProperty> props = columns(type);
        for (int i = 0; i < props.size(); i++) {
            object.load(props.get(i).getName(), Conv.toKind(props.get(i).getKind(), row[i]));
        }
        return object;
    }

    /** Inserts the object with its entries, replacing a stored one of the same id. */
    public static synchronized void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        long id = object.getLong("id");
        if (id == 0L) {
            id = genId();
            object.load("id", id);
        }
        delete(type, Collections.singletonList(id));
        insert(type.getAlias(), object, type, null, 0);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryProp entry = (EntryProp) prop;
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getLong("id") == 0L) {
                        row.load("id", genId());
                    }
                    insert(entry.getTable(), row, entry.getDynamicCollectionItemPropertyType(), id, i + 1);
                }
            }
        }
    }

    private static void insert(String table, DynamicObject object, DynamicObjectType type, Long parentId, int seq) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty prop : columns(type)) {
            cols.add(prop.getAlias());
            Object value = object.get(prop.getName());
            values.add("fseq".equals(prop.getAlias()) && Conv.toLong(value) == 0L ? seq : Conv.toDb(prop.getKind(), value));
        }
        if (parentId != null) {
            cols.add("fid");
            values.add(parentId);
        }
        String marks = String.join(", ", Collections.nCopies(cols.size(), "?"));
        raw("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")", values.toArray());
    }

    /** Writes the properties set or marked dirty on the object to the stored row of its id. */
    public static synchronized void update(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String name : object.getChangedProperties()) {
            DynamicProperty prop = type.getProperty(name);
            if (!prop.getAlias().isEmpty() && !"id".equals(prop.getName())) {
                sets.add(prop.getAlias() + " = ?");
                values.add(Conv.toDb(prop.getKind(), object.get(name)));
            }
        }
        if (!sets.isEmpty()) {
            values.add(object.getLong("id"));
            raw("UPDATE " + ((MainEntityType) type).getAlias() + " SET " + String.join(", ", sets) + " WHERE fid = ?",
                    values.toArray());
        }
    }

    /** Deletes the rows of those ids with their entry rows; gives the number of rows deleted. */
    public static synchronized int delete(MainEntityType type, List<Long> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        String in = " WHERE fid IN (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                raw("DELETE FROM " + ((EntryProp) prop).getTable() + in, ids.toArray());
            }
        }
        return (Integer) raw("DELETE FROM " + type.getAlias() + in, ids.toArray())[0];
    }

    /** Turns field paths and filters into SQL over one entity, joining what the paths cross. */
    private static final class SqlBuilder {
        private final MainEntityType main;
        private final StringBuilder from;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        SqlBuilder(MainEntityType main) {
            this.main = main;
            this.from = new StringBuilder(main.getAlias() + " t0");
        }

        /** The column expression and kind of a field path. */
        String[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                DynamicProperty prop = type.getProperty(segs[i]);
                if (prop == null) {
                    throw new IllegalArgumentException("no field " + path + " in " + main.getName());
                }
                prefix = prefix + "." + prop.getName();
                boolean last = i == segs.length - 1;
                if (prop instanceof EntryProp && !last) {
                    EntryProp entry = (EntryProp) prop;
                    alias = join(prefix, entry.getTable(), alias + ".fid");
                    type = entry.getDynamicCollectionItemPropertyType();
                } else if (prop instanceof BasedataProp && !last) {
                    if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                        return new String[]{alias + "." + prop.getAlias(), "long"};
                    }
                    MainEntityType ref = MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getRefEntity());
                    alias = join(prefix, ref.getAlias(), alias + "." + prop.getAlias());
                    type = ref;
                } else if (last && !(prop instanceof EntryProp)) {
                    return new String[]{alias + "." + prop.getAlias(), prop instanceof BasedataProp ? "long" : prop.getKind()};
                } else {
                    throw new IllegalArgumentException("cannot follow " + path + " in " + main.getName());
                }
            }
            throw new IllegalArgumentException("empty field path in " + main.getName());
        }

        private String join(String prefix, String table, String on) {
            String alias = joins.get(prefix);
            if (alias == null) {
                alias = "j" + joins.size();
                joins.put(prefix, alias);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                        .append(" ON ").append(alias).append(".fid = ").append(on);
            }
            return alias;
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; filters != null && i < filters.length; i++) {
                if (filters[i] != null) {
                    parts.add(condition(filters[i]));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        private String condition(QFilter filter) {
            String[] col = resolve(filter.getProperty());
            String op = filter.getCP().trim().toLowerCase();
            String sql;
            if ("in".equals(op) || "not in".equals(op)) {
                Collection<?> values = values(filter.getValue());
                if (values.isEmpty()) {
                    sql = "in".equals(op) ? "1=0" : "1=1";
                } else {
                    for (Object value : values) {
                        params.add(value == null ? null : Conv.toDb(col[1], value));
                    }
                    sql = col[0] + " " + op.toUpperCase() + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                }
            } else if (op.startsWith("is ")) {
                sql = col[0] + " " + op.toUpperCase();
            } else {
                params.add(filter.getValue() == null ? null : Conv.toDb(col[1], filter.getValue()));
                sql = col[0] + " " + ("!=".equals(op) ? "<>" : op) + " ?";
            }
            for (Object[] nest : filter.getNests()) {
                sql = "(" + sql + " " + nest[0] + " " + condition((QFilter) nest[1]) + ")";
            }
            return "(" + sql + ")";
        }

        private Collection<?> values(Object value) {
            if (value instanceof Collection) {
                return (Collection<?>) value;
            }
            if (value != null && value.getClass().isArray()) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(Array.get(value, i));
                }
                return list;
            }
            return Arrays.asList(value);
        }
    }
}
