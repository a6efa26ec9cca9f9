// Stand-in for the host platform's KSQL: expr IN (value, …).
package kd.bos.ksql.dom.expr;

import java.util.List;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlInListExpr extends SqlExpr {

    public SqlExpr expr;
    public List<Object> targetList;

    public SqlInListExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlInListExpr(this);
    }
}
