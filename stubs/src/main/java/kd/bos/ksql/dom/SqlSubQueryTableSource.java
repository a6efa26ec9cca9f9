// Stand-in for the host platform's KSQL: a sub-query in FROM, with its alias.
package kd.bos.ksql.dom;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlSubQueryTableSource extends SqlObject {

    public SqlSelect subQuery;
    public String alias;

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlSubQueryTableSource(this);
    }
}
