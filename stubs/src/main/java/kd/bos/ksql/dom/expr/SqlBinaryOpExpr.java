// Stand-in for the host platform's KSQL: two operands and an operator.
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlBinaryOpExpr extends SqlExpr {

    /** The operator; 20 is the dot of a qualified name (left the table or alias, right the column). */
    public int operator;
    public SqlExpr left;
    public SqlExpr right;

    public SqlBinaryOpExpr(String orgValue) {
        super(orgValue);
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlBinaryOpExpr(this);
    }
}
