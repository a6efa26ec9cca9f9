/*
 * Finds, per SQL statement, which of a given set of table.column pairs occur in the select list
 * and in the conditions. The SQL is lowercased and parsed with the KSQL parser. Each statement is
 * walked by TableColumnVisitor into a Query, whose select items and conditions give table and
 * column names. These are matched by "table.column" key against the requested pairs and collected
 * into one FindColumnResult per statement, in statement order.
 */
package kd.bos.base.sql.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.sql.formplugin.ast.Query;
import kd.bos.base.sql.formplugin.ast.SimpleColumn;
import kd.bos.base.sql.formplugin.ast.TableColumnVisitor;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;

public class KSQLColumnUtil {

    private KSQLColumnUtil() {
    }

    /**
     * 获取select的列
     *
     * @param sql     sql
     * @param columns 校验的列
     * @return 查询结果
     */
    @SuppressWarnings("unchecked")
    public static List<FindColumnResult> findColumnsInSelect(String sql, List<Column> columns) throws ParserException {
        // Lowercasing here, as in Column, keeps the "table.column" keys comparable;
        // setThrowExWhenNameTooLong(false) stops the parser from raising an exception for an
        // over-long name.
        Lexer lexer = new Lexer(sql.toLowerCase());
        SqlParser parser = new SqlParser(lexer);
        parser.setThrowExWhenNameTooLong(false);
        List<SqlStmt> stmtCol = parser.parseStmtList();
        List<FindColumnResult> result = new ArrayList<>(stmtCol.size());

        for (SqlStmt stmt : stmtCol) {
            result.add(find(stmt, columns));
        }
        return result;
    }

    /**
     * 检测并生成返回结果
     *
     * @param stmt    语句
     * @param columns 校验的列
     */
    private static FindColumnResult find(SqlStmt stmt, List<Column> columns) {
        TableColumnVisitor visitor = new TableColumnVisitor();
        Query query = (Query) stmt.accept(visitor);
        // Keys have the form "table.column"; e.g. new Column("T_User", "Phone") gives
        // "t_user.phone".
        Map<String, Column> columnMap = new HashMap<String, Column>(columns.size());
        for (Column column : columns) {
            columnMap.put(column.getTable() + '.' + column.getColumn(), column);
        }
        // One set per select item is created up front, so putColumnInSelect can address the item
        // by its position.
        FindColumnResult r = new FindColumnResult(query.getSelect().size());
        for (int i = 0; i < query.getSelect().size(); i++) {
            List<SimpleColumn> simpleColumns = query.getSelect().get(i).getSimpleColumn();
            for (SimpleColumn c : simpleColumns) {
                String key = c.getTable() + '.' + c.getColumn();
                if (columnMap.containsKey(key)) {
                    r.putColumnInSelect(i, c.getTable(), c.getColumn());
                }
            }
        }
        // Condition hits from all condition columns go into one set that has no position.
        for (kd.bos.base.sql.formplugin.ast.Column column : query.getCondition()) {
            List<SimpleColumn> simpleColumns = column.getSimpleColumn();
            for (SimpleColumn c : simpleColumns) {
                String key = c.getTable() + '.' + c.getColumn();
                if (columnMap.containsKey(key)) {
                    r.putColumnInCondition(c.getTable(), c.getColumn());
                }
            }
        }

        return r;
    }

    public static class FindColumnResult {
        /**
         * Index i holds the watched columns found in select item i; an empty set marks an item
         * with no hits.
         */
        private final List<Set<Column>> columnInSelect = new ArrayList<>();
        private final Set<Column> columnInCondition = new HashSet<>();

        private FindColumnResult(int columnSize) {
            for (int i = 0; i < columnSize; i++) {
                columnInSelect.add(i, new HashSet<>());
            }
        }


        protected void putColumnInCondition(String table, String column) {
            columnInCondition.add(new Column(table, column));
        }

        protected void putColumnInSelect(int idx, String table, String column) {
            columnInSelect.get(idx).add(new Column(table, column));
        }


        public List<Set<Column>> getColumnInSelect() {
            return columnInSelect;
        }

        public Set<Column> getColumnInCondition() {
            return columnInCondition;
        }
    }

    /**
     * Both parts are lowercased on construction, and equals and hashCode use both, so a HashSet
     * keeps one entry per table and column pair.
     */
    public static class Column {
        private final String table;

        private final String column;

        public Column(String table, String column) {
            this.table = table.toLowerCase();
            this.column = column.toLowerCase();
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Column column1 = (Column) o;
            return Objects.equals(table, column1.table) &&
                    Objects.equals(column, column1.column);
        }

        @Override
        public int hashCode() {
            return Objects.hash(table, column);
        }
    }
}
