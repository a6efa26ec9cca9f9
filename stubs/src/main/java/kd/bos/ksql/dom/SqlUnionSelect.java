// Stand-in for the host platform's KSQL: SELECTs joined by UNION (or INTERSECT, EXCEPT), in their order. It stands where a
// SELECT stands; its own FROM, select list and WHERE stay empty.
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlUnionSelect extends SqlSelect {

    public List<SqlSelect> selects = new ArrayList<>();

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlUnionSelect(this);
    }
}
