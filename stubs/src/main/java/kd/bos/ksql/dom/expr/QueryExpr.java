// Stand-in for the host platform's KSQL: a sub-query used as a value.
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class QueryExpr extends SqlExpr {

    public SqlSelect subQuery;

    public QueryExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitQueryExpr(this);
    }
}
