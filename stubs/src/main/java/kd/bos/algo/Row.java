// Stand-in for the host platform: one row of a DataSet, by column name or 0-based index.
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<String> names;
    private final List<Object> values;

    public Row(List<String> names, List<Object> values) {
        this.names = names;
        this.values = values;
    }

    private int index(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column " + name + " in " + names);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String name) {
        return values.get(index(name));
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public String getString(String name) {
        return getString(index(name));
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Long getLong(String name) {
        return getLong(index(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
