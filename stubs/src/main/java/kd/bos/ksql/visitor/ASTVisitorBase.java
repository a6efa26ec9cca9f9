// Stand-in for the host platform's KSQL: visits a parsed statement. visit dispatches on the node's class; by default a
// node walks its children and gives null, and a wrapper (statement, sub-query) gives what its SELECT gives; a UNION
// walks its SELECTs and gives what the first gives (whose columns are the UNION's).
package kd.bos.ksql.visitor;

import java.util.List;

import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.stmt.SqlStmt;

public abstract class ASTVisitorBase<T> {

    @SuppressWarnings("unchecked")
    public T visit(SqlObject node) {
        return node == null ? null : (T) node.accept(this);
    }

    private T visitAll(List<?> nodes) {
        if (nodes != null) {
            for (Object node : nodes) {
                if (node instanceof SqlObject) {
                    visit((SqlObject) node);
                }
            }
        }
        return null;
    }

    public T visitSqlStmt(SqlStmt stmt) {
        return visit(stmt.select);
    }

    public T visitSqlSelect(SqlSelect select) {
        visit(select.tableSource);
        visitAll(select.selectList);
        visit(select.condition);
        return null;
    }

    public T visitSqlUnionSelect(SqlUnionSelect union) {
        T first = visit(union.selects.get(0));
        visitAll(union.selects.subList(1, union.selects.size()));
        return first;
    }

    public T visitSqlSelectItem(SqlSelectItem item) {
        visit(item.expr);
        return null;
    }

    public T visitSqlTableSource(SqlTableSource source) {
        return null;
    }

    public T visitSqlSubQueryTableSource(SqlSubQueryTableSource source) {
        return visit(source.subQuery);
    }

    public T visitSqlJoinedTableSource(SqlJoinedTableSource source) {
        visit(source.left);
        visit(source.right);
        visit(source.condition);
        return null;
    }

    public T visitQueryExpr(QueryExpr expr) {
        return visit(expr.subQuery);
    }

    public T visitSqlInSubQueryExpr(SqlInSubQueryExpr expr) {
        visit(expr.expr);
        visit(expr.subQuery);
        return null;
    }

    public T visitSqlInListExpr(SqlInListExpr expr) {
        visit(expr.expr);
        return visitAll(expr.targetList);
    }

    public T visitSqlBinaryOpExpr(SqlBinaryOpExpr expr) {
        visit(expr.left);
        visit(expr.right);
        return null;
    }

    public T visitSqlMethodInvokeExpr(SqlMethodInvokeExpr expr) {
        return visitAll(expr.parameters);
    }

    public T visitSqlAggregateExpr(SqlAggregateExpr expr) {
        return visitAll(expr.paramList);
    }

    public T visitSqlIdentifierExpr(SqlIdentifierExpr expr) {
        return null;
    }

    public T visitSqlAllColumnExpr(SqlAllColumnExpr expr) {
        return null;
    }

    public T visitSqlExpr(SqlExpr expr) {
        return null;
    }
}
