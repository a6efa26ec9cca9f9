// Stand-in for the host platform's KSQL: an expression, with the text it was parsed from (a literal or other leaf).
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlExpr extends SqlObject {

    private final String orgValue;

    public SqlExpr(String orgValue) {
        this.orgValue = orgValue;
    }

    public String getOrgValue() {
        return orgValue;
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlExpr(this);
    }

    @Override
    public String toString() {
        return orgValue;
    }
}
