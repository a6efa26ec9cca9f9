/*
 * Walks a parsed KSQL statement and records which real table each selected and filtered column
 * comes from. Table sources come back as Table objects, SELECT statements as Query objects, and
 * expressions as Column trees. A column reference becomes a SimpleColumn, and anything else
 * becomes a NestColumn wrapping its operands. visitSqlSelect registers the table sources first,
 * then resolves each column: unqualified names go to the main table, qualified ones to their
 * alias, and sub-query columns are replaced by the columns behind them. Sub-queries are visited
 * recursively, so their columns are already resolved when the outer query sees them.
 */
package kd.bos.base.sql.formplugin.ast;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * 单纯处理表与列的非关联关系.
 * 例如 select b.a.name ,select条件中的 aa 来自于 b表
 */

public class TableColumnVisitor extends ASTVisitorBase<Object>  {

	/**
	 * The table source is visited and registered before any select item, because resolution needs
	 * the main table and the alias map.
	 */
	@Override
    public Object visitSqlSelect(SqlSelect stmt) {
        Query query = new Query();
        Table table = (Table) this.visit(stmt.tableSource);
        query.initTable(table);
        for (Object o : stmt.selectList) {
            SqlSelectItem sqlObject = (SqlSelectItem) o;
            String alias = sqlObject.alias;
            if(alias==null) {
                // An unaliased item is keyed by its expression's text, a qualified column by its
                // column name, the name by which an outer query reads it.
                alias = sqlObject.expr instanceof SqlBinaryOpExpr && ((SqlBinaryOpExpr) sqlObject.expr).operator == 20
                        ? ((SqlBinaryOpExpr) sqlObject.expr).right.getOrgValue() : sqlObject.expr.toString();
            }
            Column column;
            // A sub-query used as a select item is parsed on its own; other expressions are
            // resolved against this query's tables.
            if ((Object) sqlObject.expr instanceof QueryExpr) {
                column = parseSubInSelect(sqlObject, alias);
            } else {
                column = parseSelect(sqlObject, alias, query);
            }
            query.putSelectColumn(column);
        }
        if (stmt.condition != null) {
            query.putConditionColumn(parseCondition(stmt.condition, query));
        }
        return query;
    }

    /**
     * Unlike Query.relevanceTable, a column already marked replaced is returned as is, so a column
     * resolved inside a sub-query keeps its real table. Example: u.name over table t_user aliased
     * u becomes t_user.name.
     */
    private List<SimpleColumn> relevanceTable(SimpleColumn column, Table table) {
        // 如果列已经被关联了表，则不进行关联
        List<SimpleColumn> scs = new ArrayList<SimpleColumn>();
        if(column.isReplaceTable()) {
            scs.add(column);
            return scs;
        }
        if(table instanceof SimpleTable) {
            column.setTable(((SimpleTable) table).getName());
            column.setReplaceTable(true);
            scs.add(column);
            return scs;
        } else {
            if (((SubTable) table).getQuery().getSelect().size() == 1) {
                return ((SubTable) table).getQuery().getSelect().get(0).getSimpleColumn();
            } else {
                Column subColumn = ((SubTable) table).getQuery().getColumnByAlias(column.getAlias());
                return subColumn.getSimpleColumn();
            }
        }
    }

    /**
     * With one select column, the sub-query's column is nested whole; otherwise only the sub-query
     * column carrying the outer alias is used.
     */
    private Column parseSubInSelect(SqlSelectItem sqlObject, String alias) {
        Query q = (Query) this.visit(sqlObject.expr);
        NestColumn nestColumn = new NestColumn(alias);
        if (q.getSelect().size() == 1) {
            nestColumn.addColumn(q.getSelect().get(0));
        } else {
            List<SimpleColumn> scs = q.getColumnByAlias(alias).getSimpleColumn();
            for (SimpleColumn sc : scs) {
                nestColumn.addColumn(sc);
            }
        }
        return nestColumn;
    }

    /**
     * Each parameter that is a SqlObject adds its columns; other parameters are skipped.
     */
    public Object visitSqlMethodInvokeExpr(SqlMethodInvokeExpr expr) {
        NestColumn nestColumn = new NestColumn(null);
        for (Object parameter : expr.parameters) {
            if (parameter instanceof SqlObject) {
                Object obj = ((SqlObject) parameter).accept(this);
                nestColumn.addColumn((Column) obj);
            }
        }
        return nestColumn;
    }


    /**
     * A null visit result gives an empty NestColumn under the alias. A single resolved column
     * takes the alias itself, while several, as in a + b, are wrapped in a NestColumn with that
     * alias.
     */
    private Column  parseSelect(SqlSelectItem sqlObject, String alias, Query query) {
        Column column = (Column) this.visit(sqlObject.expr);
        if (column == null) {
            return new NestColumn(alias);
        }
        List<SimpleColumn> scs = column.getSimpleColumn();
        List<SimpleColumn> dist = new ArrayList<SimpleColumn>();
        for (SimpleColumn sc : scs) {
            if (sc.getTable() == null) {
                dist.addAll(relevanceTable(sc, query.getMainTable()));
            } else {
                Table relevanceTable = query.getTableByAlias(sc.getTable());
                if (relevanceTable == null) {
                    throw new RuntimeException(String.format("Unknown table alias:%s on column: %s .", sc.getTable(), sqlObject.expr.toString()));
                }
                dist.addAll(relevanceTable(sc, relevanceTable));
            }
        }
        if (dist.size() == 1) {
            SimpleColumn c = dist.get(0);
            c.setAlias(alias);
            return c;
        }
        NestColumn nestColumn = new NestColumn(alias);
        for (SimpleColumn simpleColumn : dist) {
            nestColumn.addColumn(simpleColumn);
        }
        return nestColumn;
    }

    /**
     * Resolves every column reference found in the condition expression into one flat list.
     */
    private List<SimpleColumn> parseCondition(SqlExpr condition, Query query) {
        Column column = (Column) this.visit(condition);
        List<SimpleColumn> simpleColumns = column.getSimpleColumn();
        List<SimpleColumn> dist = new ArrayList<SimpleColumn>(simpleColumns.size());
        for (SimpleColumn simpleColumn : simpleColumns) {
            if (simpleColumn.getTable() == null) {
                dist.addAll(relevanceTable(simpleColumn, query.getMainTable()));
            } else {
                Table relevanceTable = query.getTableByAlias(simpleColumn.getTable());
                // A column resolved inside a sub-query already carries its real table name.
                if (relevanceTable == null && !simpleColumn.isReplaceTable()) {
                    throw new RuntimeException(String.format("Unknown table alias:%s on condition.", simpleColumn.getTable()));
                }
                // The table can be null here only when the column is already replaced, and
                // relevanceTable then returns the column without reading the table.
                dist.addAll(relevanceTable(simpleColumn, relevanceTable));
            }
        }
        return dist;
    }


    /**
     * Columns of every SqlObject argument are collected, as for method calls.
     */
    public Object visitSqlAggregateExpr(SqlAggregateExpr expr) {
        NestColumn nestColumn = new NestColumn(null);
        for (Object o : expr.paramList) {
            if (o instanceof SqlObject) {
                nestColumn.addColumn((Column) this.visit((SqlObject) o));
            }
        }

        return nestColumn;
    }


    /**
     * The tested expression and each SqlObject in the list are nested together.
     */
    public Object visitSqlInListExpr(SqlInListExpr expr) {
        NestColumn nestColumn = new NestColumn(null);
        nestColumn.addColumn((Column) this.visit(expr.expr));
        for (Object param : expr.targetList) {
            if (param instanceof SqlObject) {
                nestColumn.addColumn((Column) this.visit((SqlObject) param));
            }
        }
        return nestColumn;
    }


    /**
     * An unqualified name has no table yet; parseSelect or parseCondition later assigns the main
     * table.
     */
    public Object visitSqlIdentifierExpr(SqlIdentifierExpr expr) {
        return new SimpleColumn(null, expr.value, null);
    }


    public Object visitSqlBinaryOpExpr(SqlBinaryOpExpr expr) {
        // 限定列引用：左侧为表别名，右侧为列名
        if (expr.operator == 20) {
            return new SimpleColumn(expr.left.getOrgValue(), expr.right.getOrgValue(), null);
        } else {
            // Any other operator nests the columns of both operands.
            NestColumn nestColumn = new NestColumn(null);
            nestColumn.addColumn((Column) this.visit(expr.left));
            nestColumn.addColumn((Column) this.visit(expr.right));
            return nestColumn;
        }

    }


    /**
     * The sub-query's select and condition columns were resolved against its own tables, so they
     * keep their real table names when the outer query resolves them.
     */
    public Object visitSqlInSubQueryExpr(SqlInSubQueryExpr expr) {
        NestColumn nestColumn = new NestColumn(null);
        Column column = (Column) this.visit(expr.expr);
        nestColumn.addColumn(column);
        Query query = (Query) this.visit(expr.subQuery);
        for (Column column1 : query.getSelect()) {
            nestColumn.addColumn(column1);
        }
        for (Column column1 : query.getCondition()) {
            nestColumn.addColumn(column1);
        }
        return nestColumn;
    }


    /**
     * The condition is visited before either side; its result is cast to NestColumn and flattened,
     * and Query.initTable resolves those columns once both sides are registered.
     */
    public Object visitSqlJoinedTableSource(SqlJoinedTableSource stmt) {
        List<Column> conditionColumns = new ArrayList<Column>();
        if (stmt.condition != null) {
            NestColumn nestColumn = (NestColumn) this.visit(stmt.condition);
            conditionColumns.addAll(nestColumn.getSimpleColumn());
        }
        return new JoinTable((Table) this.visit(stmt.left), (Table) this.visit(stmt.right), conditionColumns);
    }


    public Object visitSqlTableSource(SqlTableSource stmt) {
        String alias = stmt.alias;
        // A table without an alias is registered under its own name.
        if (alias == null) {
            alias = stmt.name;
        }
        return new SimpleTable(stmt.name, alias);
    }


    /**
     * The sub-query is visited first, so its Query is complete before the outer query registers it
     * by alias.
     */
    public Object visitSqlSubQueryTableSource(SqlSubQueryTableSource stmt) {
        Query query = (Query) this.visit(stmt.subQuery);
        return new SubTable(stmt.alias, query);
    }
}
