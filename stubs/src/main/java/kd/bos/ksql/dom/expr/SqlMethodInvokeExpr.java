// Stand-in for the host platform's KSQL: a function call with its arguments; also IS NULL, BETWEEN, NOT and CASE with
// their operands as arguments.
package kd.bos.ksql.dom.expr;

import java.util.List;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlMethodInvokeExpr extends SqlExpr {

    public List<Object> parameters;

    public SqlMethodInvokeExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlMethodInvokeExpr(this);
    }
}
