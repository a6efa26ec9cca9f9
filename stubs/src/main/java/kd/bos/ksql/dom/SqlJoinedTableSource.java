// Stand-in for the host platform's KSQL: two FROM sources joined, with the join condition or null.
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlJoinedTableSource extends SqlObject {

    public SqlObject left;
    public SqlObject right;
    public SqlExpr condition;

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlJoinedTableSource(this);
    }
}
