// Stand-in for the host platform's KSQL parser: JSqlParser reads the text; each statement keeps JSqlParser's text of
// it, and a SELECT is also built into the kd.bos.ksql.dom nodes that the project's visitors walk.
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.ParserException;

public class SqlParser {

    private static final List<String> AGGREGATES = Arrays.asList("count", "sum", "avg", "max", "min");

    private final Lexer lexer;

    public SqlParser(Lexer lexer) {
        this.lexer = lexer;
    }

    /** Names of any length are accepted by the stand-in. */
    public void setThrowExWhenNameTooLong(boolean value) {
    }

    /** The statements of the text, each a SqlStmt. */
    @SuppressWarnings("rawtypes")
    public List parseStmtList() {
        List<SqlStmt> list = new ArrayList<>();
        for (Statement statement : parse(lexer.getText())) {
            list.add(new SqlStmt(statement.toString(), statement instanceof Select ? select((Select) statement) : null));
        }
        return list;
    }

    /** JSqlParser's statements of the text; a syntax error is a ParserException with the parser's first lines. */
    public static Statements parse(String text) {
        try {
            return CCJSqlParserUtil.newParser(text).Statements();
        } catch (Exception | Error e) {
            String message = String.valueOf(e.getMessage()).split("\\n\\s*\\n")[0].trim();
            throw new ParserException(message, e);
        }
    }

    private static SqlSelect select(Select select) {
        if (select instanceof ParenthesedSelect) {
            return select(((ParenthesedSelect) select).getSelect());
        }
        if (select instanceof SetOperationList) {
            SqlUnionSelect union = new SqlUnionSelect();
            for (Select each : ((SetOperationList) select).getSelects()) {
                union.selects.add(select(each));
            }
            return union;
        }
        SqlSelect node = new SqlSelect();
        if (!(select instanceof PlainSelect)) {
            return node;
        }
        PlainSelect plain = (PlainSelect) select;
        for (SelectItem<?> item : plain.getSelectItems()) {
            SqlSelectItem selectItem = new SqlSelectItem();
            selectItem.expr = expr(item.getExpression());
            selectItem.alias = item.getAlias() == null ? null : item.getAlias().getName();
            node.selectList.add(selectItem);
        }
        SqlObject source = plain.getFromItem() == null ? null : source(plain.getFromItem());
        if (plain.getJoins() != null) {
            for (Join join : plain.getJoins()) {
                SqlJoinedTableSource joined = new SqlJoinedTableSource();
                joined.left = source;
                joined.right = source(join.getRightItem());
                for (Expression on : join.getOnExpressions()) {
                    joined.condition = expr(on);
                }
                source = joined;
            }
        }
        node.tableSource = source;
        node.condition = plain.getWhere() == null ? null : expr(plain.getWhere());
        return node;
    }

    private static SqlObject source(FromItem item) {
        String alias = item.getAlias() == null ? null : item.getAlias().getName();
        if (item instanceof ParenthesedSelect) {
            SqlSubQueryTableSource source = new SqlSubQueryTableSource();
            source.subQuery = select((ParenthesedSelect) item);
            source.alias = alias;
            return source;
        }
        SqlTableSource source = new SqlTableSource();
        source.name = item instanceof Table ? ((Table) item).getFullyQualifiedName() : item.toString();
        source.alias = alias;
        return source;
    }

    private static SqlExpr expr(Expression e) {
        String text = String.valueOf(e);
        if (e instanceof AllTableColumns) {
            return qualified(text, ((AllTableColumns) e).getTable().getFullyQualifiedName(), new SqlAllColumnExpr("*"));
        }
        if (e instanceof AllColumns) {
            return new SqlAllColumnExpr(text);
        }
        if (e instanceof Column) {
            Column column = (Column) e;
            SqlIdentifierExpr name = identifier(column.getColumnName());
            return column.getTable() == null || column.getTable().getName() == null ? name
                    : qualified(text, column.getTable().getFullyQualifiedName(), name);
        }
        if (e instanceof ParenthesedSelect) {
            QueryExpr query = new QueryExpr(text);
            query.subQuery = select((ParenthesedSelect) e);
            return query;
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return expr(((ExpressionList<?>) e).get(0));
        }
        if (e instanceof Function) {
            List<Object> params = list(((Function) e).getParameters());
            if (AGGREGATES.contains(((Function) e).getName().toLowerCase(Locale.ENGLISH))) {
                SqlAggregateExpr aggregate = new SqlAggregateExpr(text);
                aggregate.paramList = params;
                return aggregate;
            }
            SqlMethodInvokeExpr method = new SqlMethodInvokeExpr(text);
            method.parameters = params;
            return method;
        }
        if (e instanceof InExpression) {
            Expression right = ((InExpression) e).getRightExpression();
            if (right instanceof Select) {
                SqlInSubQueryExpr in = new SqlInSubQueryExpr(text);
                in.expr = expr(((InExpression) e).getLeftExpression());
                in.subQuery = select((Select) right);
                return in;
            }
            SqlInListExpr in = new SqlInListExpr(text);
            in.expr = expr(((InExpression) e).getLeftExpression());
            in.targetList = right instanceof ExpressionList ? list((ExpressionList<?>) right) : list(null);
            return in;
        }
        if (e instanceof ExistsExpression) {
            SqlInSubQueryExpr exists = new SqlInSubQueryExpr(text);
            exists.subQuery = select((Select) ((ExistsExpression) e).getRightExpression());
            return exists;
        }
        if (e instanceof IsNullExpression) {
            return call(text, Arrays.asList(((IsNullExpression) e).getLeftExpression()));
        }
        if (e instanceof Between) {
            Between between = (Between) e;
            return call(text, Arrays.asList(between.getLeftExpression(), between.getBetweenExpressionStart(),
                    between.getBetweenExpressionEnd()));
        }
        if (e instanceof NotExpression) {
            return call(text, Arrays.asList(((NotExpression) e).getExpression()));
        }
        if (e instanceof CaseExpression) {
            CaseExpression caseExpr = (CaseExpression) e;
            List<Expression> operands = new ArrayList<>(caseExpr.getWhenClauses());
            operands.add(caseExpr.getSwitchExpression());
            operands.add(caseExpr.getElseExpression());
            return call(text, operands);
        }
        if (e instanceof WhenClause) {
            return call(text, Arrays.asList(((WhenClause) e).getWhenExpression(), ((WhenClause) e).getThenExpression()));
        }
        if (e instanceof BinaryExpression) {
            SqlBinaryOpExpr op = new SqlBinaryOpExpr(text);
            op.left = expr(((BinaryExpression) e).getLeftExpression());
            op.right = expr(((BinaryExpression) e).getRightExpression());
            return op;
        }
        return new SqlExpr(text);
    }

    /** IS NULL, BETWEEN, NOT, CASE and its WHEN: a call whose parameters are the operands, so that visitors reach them. */
    private static SqlMethodInvokeExpr call(String text, List<? extends Expression> operands) {
        SqlMethodInvokeExpr method = new SqlMethodInvokeExpr(text);
        method.parameters = list(operands);
        return method;
    }

    private static SqlIdentifierExpr identifier(String name) {
        SqlIdentifierExpr identifier = new SqlIdentifierExpr(name);
        identifier.value = name;
        return identifier;
    }

    private static SqlBinaryOpExpr qualified(String text, String table, SqlExpr column) {
        SqlBinaryOpExpr op = new SqlBinaryOpExpr(text);
        op.operator = 20;
        op.left = identifier(table);
        op.right = column;
        return op;
    }

    private static List<Object> list(List<? extends Expression> expressions) {
        List<Object> list = new ArrayList<>();
        if (expressions != null) {
            for (Expression e : expressions) {
                if (e != null) {
                    list.add(expr(e));
                }
            }
        }
        return list;
    }
}
