// Stand-in for the host platform's KSQL: one parsed statement; its text is the SQL, its select the SELECT it is (or null).
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class SqlStmt extends SqlObject {

    public SqlSelect select;
    private final String text;

    public SqlStmt(String text, SqlSelect select) {
        this.text = text;
        this.select = select;
    }

    @Override
    public Object accept(ASTVisitorBase<?> visitor) {
        return visitor.visitSqlStmt(this);
    }

    @Override
    public String toString() {
        return text;
    }
}
