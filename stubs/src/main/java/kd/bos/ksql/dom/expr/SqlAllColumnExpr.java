// Stand-in for the host platform's KSQL: the * of a select list.
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlAllColumnExpr extends SqlExpr {

    public SqlAllColumnExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlAllColumnExpr(this);
    }
}
