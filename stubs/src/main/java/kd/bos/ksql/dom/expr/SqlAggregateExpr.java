// Stand-in for the host platform's KSQL: an aggregate call (count, sum, avg, max, min) with its arguments.
package kd.bos.ksql.dom.expr;

import java.util.List;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlAggregateExpr extends SqlExpr {

    public List<Object> paramList;

    public SqlAggregateExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlAggregateExpr(this);
    }
}
