// Stand-in for the host platform's KSQL: one SELECT (its FROM source, select items, WHERE condition).
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlSelect extends SqlObject {

    public SqlObject tableSource;
    public List<SqlSelectItem> selectList = new ArrayList<>();
    public SqlExpr condition;

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlSelect(this);
    }
}
