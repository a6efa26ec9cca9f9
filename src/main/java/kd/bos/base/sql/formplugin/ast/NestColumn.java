package kd.bos.base.sql.formplugin.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A column made of other columns (an expression, a function call, a sub-query); getSimpleColumn flattens them.
 */
public class NestColumn implements Column {

    private final String alias;
    private final List<Column> columns = new ArrayList<>();

    public NestColumn(String alias) {
        this.alias = alias;
    }

    /** A null column (an expression without columns) is skipped. */
    public void addColumn(Column column) {
        if (column != null) {
            columns.add(column);
        }
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public List<SimpleColumn> getSimpleColumn() {
        List<SimpleColumn> list = new ArrayList<>();
        for (Column column : columns) {
            list.addAll(column.getSimpleColumn());
        }
        return list;
    }
}
