// Stand-in for the host platform's KSQL: expr IN (sub-query), or EXISTS (sub-query) without expr.
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlInSubQueryExpr extends SqlExpr {

    public SqlExpr expr;
    public SqlSelect subQuery;

    public SqlInSubQueryExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlInSubQueryExpr(this);
    }
}
