// Stand-in for the host platform's KSQL: a table in FROM, with its alias or null.
package kd.bos.ksql.dom;

import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlTableSource extends SqlObject {

    public String name;
    public String alias;

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlTableSource(this);
    }
}
