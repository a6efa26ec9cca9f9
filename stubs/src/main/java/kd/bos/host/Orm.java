// Stand-in host: reads, writes and deletes entity rows (with entries and multi-select references) in PostgreSQL.
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CollectionProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class Orm {

    private Orm() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = MetaRepo.entityType(entity);
        if (type == null) {
            throw new KDException("No metadata for entity " + entity);
        }
        return type;
    }

    /** The rows that match all filters, ordered by the given properties ("a desc, b"), at most top rows (top < 0: all). */
    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        if (type.getAlias() == null) {
            return new DynamicObject[0];
        }
        List<Object> params = new ArrayList<>();
        String sql = "select * from " + type.getAlias() + where(type, filters, params) + orderBy(type, orderBy)
                + (top >= 0 ? " limit " + top : "");
        List<DynamicObject> rows = Jdbc.query(sql, params, rs -> read(type, rs, null));
        children(type, rows);
        return rows.toArray(new DynamicObject[0]);
    }

    /** The rows with the given keys, in the keys' order. */
    public static DynamicObject[] loadByKeys(MainEntityType type, Object[] keys) {
        List<Object> list = keys == null ? Collections.emptyList() : Arrays.asList(keys);
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (DynamicObject row : load(type, new QFilter[]{new QFilter("id", "in", list)}, null, -1)) {
            byKey.put(row.getPkValue(), row);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : list) {
            DynamicObject row = byKey.get(coerce(type.getPrimaryKey(), key));
            if (row != null) {
                result.add(row);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The referenced row; a shell with only its key when the row is missing. */
    public static DynamicObject loadReference(String entity, Object key) {
        MainEntityType type = type(entity);
        DynamicObject[] rows = type.getAlias() == null ? new DynamicObject[0] : loadByKeys(type, new Object[]{key});
        if (rows.length > 0) {
            return rows[0];
        }
        DynamicObject shell = new DynamicObject(type);
        shell.set("id", key);
        return shell;
    }

    private static List<DynamicObject> read(DynamicObjectType type, ResultSet rs, List<Object> parentKeys) throws Exception {
        List<DynamicObject> rows = new ArrayList<>();
        while (rs.next()) {
            if (parentKeys != null) {
                parentKeys.add(rs.getObject("fid"));
            }
            DynamicObject row = new DynamicObject(type);
            for (DynamicProperty p : type.getDynamicProperties()) {
                if (p instanceof CollectionProp) {
                    continue;
                }
                Object raw = rs.getObject(p.getAlias());
                row.set(p.getName(), p instanceof BasedataProp ? raw : p.fromColumnValue(raw));
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }

    private static void children(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (DynamicObject parent : parents) {
            byKey.put(parent.getPkValue(), parent);
        }
        String in = String.join(",", Collections.nCopies(byKey.size(), "?"));
        List<Object> keys = new ArrayList<>(byKey.keySet());
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (!(p instanceof CollectionProp)) {
                continue;
            }
            DynamicObjectType itemType = ((CollectionProp) p).getItemType();
            String order = p instanceof EntryProp ? "fseq" : "fpkid";
            String sql = "select * from " + itemType.getAlias() + " where fid in (" + in + ") order by fid, " + order;
            List<Object> parentKeys = new ArrayList<>();
            List<DynamicObject> rows = Jdbc.query(sql, keys, rs -> read(itemType, rs, parentKeys));
            if (p instanceof EntryProp) {
                children(itemType, rows);
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject parent = byKey.get(coerce(type.getPrimaryKey(), parentKeys.get(i)));
                parent.getDynamicObjectCollection(p.getName()).add(rows.get(i));
            }
        }
    }

    /** Inserts or updates each row with its entries and multi-select rows; new rows get a key. */
    public static void save(DynamicObject[] rows) {
        Jdbc.begin();
        try {
            for (DynamicObject row : rows) {
                MainEntityType type = (MainEntityType) row.getDynamicObjectType();
                if (type.getAlias() == null) {
                    continue;
                }
                Object key = newKey(row);
                // base data is its own master until a personalised copy names another
                String master = BaseDataServiceHelper.getMasterIdPropName(type.getName());
                if (type instanceof BasedataEntityType && type.getProperty(master) != null && row.getLong(master) == 0L) {
                    row.set(master, key);
                }
                write(type, row, "fid", key, null, null);
                saveChildren(type, row, key);
                row.getDataEntityState().setFromDatabase(true);
            }
        } catch (RuntimeException e) {
            Jdbc.markRollback();
            throw e;
        } finally {
            Jdbc.end();
        }
    }

    private static Object newKey(DynamicObject row) {
        Object key = row.getPkValue();
        if (key == null || (key instanceof Number && ((Number) key).longValue() == 0L)) {
            key = IDService.get().genLongId();
            row.set(row.getDynamicObjectType().getPrimaryKey().getName(), key);
        }
        return key;
    }

    private static void write(DynamicObjectType type, DynamicObject row, String keyColumn, Object key,
                              Object parentKey, Integer seq) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(keyColumn);
        values.add(key);
        if (parentKey != null) {
            columns.add("fid");
            values.add(parentKey);
        }
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p == type.getPrimaryKey() || p instanceof CollectionProp) {
                continue;
            }
            columns.add(p.getAlias());
            if ("seq".equals(p.getName()) && seq != null) {
                values.add(seq);
            } else {
                values.add(p.toColumnValue(row.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName())));
            }
        }
        StringBuilder sql = new StringBuilder("insert into ").append(type.getAlias()).append(" (")
                .append(String.join(",", columns)).append(") values (")
                .append(String.join(",", Collections.nCopies(columns.size(), "?"))).append(") on conflict (")
                .append(keyColumn).append(") do ");
        if (columns.size() == 1) {
            sql.append("nothing");
        } else {
            sql.append("update set ");
            for (int i = 1; i < columns.size(); i++) {
                sql.append(i > 1 ? "," : "").append(columns.get(i)).append("=excluded.").append(columns.get(i));
            }
        }
        Jdbc.update(sql.toString(), values);
    }

    private static void saveChildren(DynamicObjectType type, DynamicObject row, Object key) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getItemType();
                Jdbc.update("delete from " + itemType.getAlias() + " where fid = ?", Collections.singletonList(key));
                DynamicObjectCollection items = row.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    Object itemKey = newKey(item);
                    item.set("seq", i + 1);
                    write(itemType, item, "fentryid", itemKey, key, i + 1);
                    saveChildren(itemType, item, itemKey);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType itemType = ((MulBasedataProp) p).getItemType();
                Jdbc.update("delete from " + itemType.getAlias() + " where fid = ?", Collections.singletonList(key));
                for (DynamicObject item : row.getDynamicObjectCollection(p.getName())) {
                    write(itemType, item, "fpkid", newKey(item), key, null);
                }
            }
        }
    }

    /** Deletes the rows with the given keys, with their entry and multi-select rows; gives the count. */
    public static int delete(MainEntityType type, Object[] keys) {
        if (keys == null || keys.length == 0 || type.getAlias() == null) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        for (Object key : keys) {
            params.add(coerce(type.getPrimaryKey(), key));
        }
        String in = " where fid in (" + String.join(",", Collections.nCopies(params.size(), "?")) + ")";
        Jdbc.begin();
        try {
            for (DynamicProperty p : type.getDynamicProperties()) {
                if (p instanceof CollectionProp) {
                    Jdbc.update("delete from " + ((CollectionProp) p).getItemType().getAlias() + in, params);
                }
            }
            return Jdbc.update("delete from " + type.getAlias() + in, params);
        } catch (RuntimeException e) {
            Jdbc.markRollback();
            throw e;
        } finally {
            Jdbc.end();
        }
    }

    /** Deletes the rows that match all filters (read by their keys only), as delete by keys does; gives the count. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        if (type.getAlias() == null) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        List<Object> keys = Jdbc.query("select fid from " + type.getAlias() + where(type, filters, params), params, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        return delete(type, keys.toArray());
    }

    /** " where …" for the filters (null entries skipped), or "". */
    public static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    parts.add(filter.toSql(f -> condition(type, f.getProperty(), f.getCP(), f.getValue(), params)));
                }
            }
        }
        return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        List<String> parts = new ArrayList<>();
        if (orderBy != null) {
            for (String token : orderBy.split(",")) {
                String[] words = token.trim().split("\\s+");
                DynamicProperty p = words[0].isEmpty() ? null : type.getProperty(words[0]);
                if (p != null && !(p instanceof CollectionProp)) {
                    parts.add(p.getAlias() + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " desc" : ""));
                }
            }
        }
        parts.add("fid");
        return " order by " + String.join(",", parts);
    }

    private static String condition(DynamicObjectType type, String path, String cp, Object value, List<Object> params) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.getProperty(head);
        if (p == null) {
            p = type.getKeyReference(head);
        }
        if (p == null) {
            throw new KDException("No property " + head + " on " + type.getName());
        }
        if (p instanceof BasedataProp && rest != null && !"id".equalsIgnoreCase(rest)) {
            MainEntityType ref = ((BasedataProp) p).getComplexType();
            return p.getAlias() + " in (select fid from " + ref.getAlias() + " where "
                    + condition(ref, rest, cp, value, params) + ")";
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectType item = ((MulBasedataProp) p).getItemType();
            String inner = rest == null || "id".equalsIgnoreCase(rest) ? "fbasedataid"
                    : rest.startsWith("fbasedataid") || "pkid".equals(rest) ? rest : "fbasedataid." + rest;
            return "fid in (select fid from " + item.getAlias() + " where " + condition(item, inner, cp, value, params) + ")";
        }
        if (p instanceof EntryProp) {
            DynamicObjectType item = ((EntryProp) p).getItemType();
            return "fid in (select fid from " + item.getAlias() + " where "
                    + condition(item, rest == null ? "id" : rest, cp, value, params) + ")";
        }
        return compare(p, cp.trim().toLowerCase(), value, params);
    }

    private static String compare(DynamicProperty p, String cp, Object value, List<Object> params) {
        String column = p.getAlias();
        switch (cp) {
            case "in":
            case "not in":
                List<Object> values = new ArrayList<>();
                for (Object v : list(value)) {
                    values.add(coerce(p, v));
                }
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                params.addAll(values);
                return column + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            case "is null":
            case "is not null":
                return column + " " + cp;
            case "like":
            case "not like":
                params.add(String.valueOf(value));
                return column + " " + cp + " ?";
            default:
                String op = "!=".equals(cp) ? "<>" : cp;
                if (value == null) {
                    return column + ("=".equals(op) ? " is null" : " is not null");
                }
                params.add(coerce(p, value));
                return column + " " + op + " ?";
        }
    }

    private static Collection<?> list(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A filter value as the property's column compares it. */
    static Object coerce(DynamicProperty p, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null) {
            return null;
        }
        switch (p.getColumnType()) {
            case "bigint":
                return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "integer":
                return value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "timestamp":
                return value instanceof Date ? new Timestamp(((Date) value).getTime()) : p.convert(value);
            case "numeric(23,10)":
                return p.convert(value);
            default:
                return value.toString();
        }
    }
}
