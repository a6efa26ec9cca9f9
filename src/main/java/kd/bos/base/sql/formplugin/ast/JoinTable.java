/*
 * A joined table source: two table sources plus the columns of the join condition, which
 * Query.initTable resolves once both sides are registered.
 */
package kd.bos.base.sql.formplugin.ast;

import java.util.List;

public class JoinTable implements Table {

    private final Table left;
    private final Table right;
    private final List<Column> condition;

    public JoinTable(Table left, Table right, List<Column> condition) {
        this.left = left;
        this.right = right;
        this.condition = condition;
    }

    public Table getLeft() {
        return left;
    }

    public Table getRight() {
        return right;
    }

    public List<Column> getCondition() {
        return condition;
    }

}
