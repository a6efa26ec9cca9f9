package kd.bos.base.sql.formplugin.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * One table column. The table is first the alias written in the SQL (or null) and is replaced by the real table
 * name once resolved; replaceTable marks that it was. Without an alias the column answers its name, as a sub-query keys
 * such a column.
 */
public class SimpleColumn implements Column {

    private String table;
    private final String column;
    private String alias;
    private boolean replaceTable;

    public SimpleColumn(String table, String column, String alias) {
        this.table = table;
        this.column = column;
        this.alias = alias;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    @Override
    public String getAlias() {
        return alias == null ? column : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isReplaceTable() {
        return replaceTable;
    }

    public void setReplaceTable(boolean replaceTable) {
        this.replaceTable = replaceTable;
    }

    @Override
    public List<SimpleColumn> getSimpleColumn() {
        List<SimpleColumn> list = new ArrayList<>(1);
        list.add(this);
        return list;
    }
}
