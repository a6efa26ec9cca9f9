// Stand-in for the host platform's KSQL: an item of a select list, with its alias or null.
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlSelectItem extends SqlObject {

    public SqlExpr expr;
    public String alias;

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlSelectItem(this);
    }
}
