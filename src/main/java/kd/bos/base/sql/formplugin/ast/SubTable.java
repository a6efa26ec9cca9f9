/*
 * A sub-query used as a table source: the alias it has in the outer query, and the Query parsed
 * from its SELECT.
 */
package kd.bos.base.sql.formplugin.ast;

public class SubTable implements Table {

    private final String tableAlias;
    private final Query query;

    public SubTable(String tableAlias, Query query) {
        this.tableAlias = tableAlias;
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public Column getRealColumn(String alias) {
        return query.getColumnByAlias(alias);
    }

}
