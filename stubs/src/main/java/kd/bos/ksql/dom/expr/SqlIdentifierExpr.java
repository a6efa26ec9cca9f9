// Stand-in for the host platform's KSQL: a name (a column without table).
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlIdentifierExpr extends SqlExpr {

    public String value;

    public SqlIdentifierExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlIdentifierExpr(this);
    }
}
