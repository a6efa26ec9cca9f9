/*
 * Rejects SQL that selects all columns with *: the text is lowercased and parsed, one shared
 * ColumnVisitor walks every statement and records whether any SqlAllColumnExpr was visited, and
 * check then throws IllegalArgumentException with a message from the bos-ksql bundle.
 */
package kd.bos.base.sql.formplugin;

import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.ksql.visitor.ASTVisitorBase;

public class KSQLSelectColumnCheckUtil {
    private KSQLSelectColumnCheckUtil() {
    }

    public static void check(String sql) throws ParserException, IllegalArgumentException {
        Lexer lexer = new Lexer(sql.toLowerCase());
        SqlParser parser = new SqlParser(lexer);
        parser.setThrowExWhenNameTooLong(false);
        List<SqlStmt> stmtCol = parser.parseStmtList();

        ColumnVisitor columnVisitor = new ColumnVisitor();
        for (SqlStmt stmt : stmtCol) {
            stmt.accept(columnVisitor);
        }
        if (columnVisitor.isSelectAll()) {
            throw new IllegalArgumentException(Resources.getString("bos-ksql", "KSqlLimiter_1"));
        }
    }

    static class ColumnVisitor extends ASTVisitorBase<Object> {
        private boolean selectAll = false;

        @Override
        public Object visitSqlAllColumnExpr(SqlAllColumnExpr expr) {
            selectAll = true;
            // Calling the base method lets the traversal go on as the base visitor defines it.
            return super.visitSqlAllColumnExpr(expr);
        }

        public boolean isSelectAll() {
            return selectAll;
        }
    }
}
