/*
 * Unit checks of the KSQL column helpers, with no host involved. KSQLSelectColumnCheckUtil.check
 * throws IllegalArgumentException for a star in the checked select lists and ParserException for
 * text it cannot parse. KSQLColumnUtil.findColumnsInSelect takes a statement and a list of watched
 * table/column pairs and returns results indexed per statement. In each result, getColumnInSelect
 * holds one set per output column and getColumnInCondition holds one set for filter and join
 * columns. DataBaseSystemTableInfo.useSensitiveColumnList turns its findings into a message under
 * haveSensitiveOrError.
 */
package kd.bos.base.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.sql.formplugin.DataBaseSystemTableInfo;
import kd.bos.base.sql.formplugin.KSQLColumnUtil;
import kd.bos.base.sql.formplugin.KSQLColumnUtil.Column;
import kd.bos.base.sql.formplugin.KSQLColumnUtil.FindColumnResult;
import kd.bos.base.sql.formplugin.KSQLSelectColumnCheckUtil;
import kd.bos.ksql.exception.ParserException;

/** Jobs D19 and D20: the public KSQL column checks. */
class KSqlColumnTest {

    /**
     * SECRET watches two columns of the tenant table, and PRICE is the single watched fruit
     * column.
     */
    private static final List<Column> SECRET = Arrays.asList(new Column("t_ctsy_tenant", "fappsecret"), new Column("t_ctsy_tenant", "fnumber"));
    private static final Column PRICE = new Column("t_fruit", "fprice");

    @Test
    void selectColumnCheckRefusesStarAnywhere() {
        // Explicit columns, aggregates, several tables and an IN subquery pass without an
        // exception.
        KSQLSelectColumnCheckUtil.check("select a.fid, count(b.fid) from t_ctsy_tenant a, t_ctsy_domain b where a.fid in (select fid from t_x)");
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check("select * from t_ctsy_tenant"));
        // A star is caught after a semicolon, in an IN subquery, behind union and inside exists,
        // as well as in the main select.
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check("select fid from t_ctsy_tenant; select a.* from t_x a"));
        assertThrows(IllegalArgumentException.class,
                () -> KSQLSelectColumnCheckUtil.check("select fid from t_ctsy_tenant where fid in (select * from t_x)"));
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check("select fname from t_fruit union select * from t_fruit"));
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check(
                "select fname from t_fruit f where exists (select * from t_basket b where b.ffruitid = f.fid)"));
        assertThrows(ParserException.class, () -> KSQLSelectColumnCheckUtil.check("selec fid fro t_ctsy_tenant"));
    }

    @Test
    void findsListedColumnsThroughAliasesJoinsAndSubQueries() {
        // Three output columns give three sets: a.fappsecret resolves through alias a, b.fname is
        // not watched and gives an empty set, and q.n is traced through derived table q back to
        // fnumber.
        FindColumnResult r = KSQLColumnUtil.findColumnsInSelect("select a.fappsecret as s, b.fname, q.n from t_ctsy_tenant a "
                + "left join t_ctsy_domain b on a.fid = b.fid, (select fnumber n from t_ctsy_tenant) q where a.fnumber = '1'", SECRET).get(0);
        assertEquals(Arrays.asList(Collections.singleton(new Column("t_ctsy_tenant", "fappsecret")), Collections.emptySet(),
                Collections.singleton(new Column("t_ctsy_tenant", "fnumber"))), r.getColumnInSelect());
        // The where clause's a.fnumber lands in the condition set, separate from the select sets.
        assertEquals(Collections.singleton(new Column("t_ctsy_tenant", "fnumber")), r.getColumnInCondition());

        // A scalar subquery in the select list attributes fappsecret to output column m, while
        // fnumber in the IN subquery's where clause counts as a condition.
        FindColumnResult nested = KSQLColumnUtil.findColumnsInSelect("select (select max(t.fappsecret) from t_ctsy_tenant t) m "
                + "from t_ctsy_domain where fid in (select fid from t_ctsy_tenant where fnumber = 'x')", SECRET).get(0);
        assertEquals(Collections.singletonList(Collections.singleton(new Column("t_ctsy_tenant", "fappsecret"))), nested.getColumnInSelect());
        assertEquals(Collections.singleton(new Column("t_ctsy_tenant", "fnumber")), nested.getColumnInCondition());
    }

    @Test
    void findsSubQueryColumnsByNameAndJoinColumnsOfAnInSubQuery() {
        List<Column> listed = Arrays.asList(PRICE, new Column("t_basket", "fid"), new Column("t_basket_item", "fbasketid"));
        // q.p is followed through the subquery alias p to fprice, and fname under alias n is not
        // watched.
        assertEquals(Collections.singletonList(Collections.singleton(PRICE)), KSQLColumnUtil.findColumnsInSelect(
                "select q.p from (select fname n, fprice p from t_fruit) q", listed).get(0).getColumnInSelect());
        // When the subquery keeps the column names, q.fprice is matched to f.fprice by name.
        assertEquals(Collections.singletonList(Collections.singleton(PRICE)), KSQLColumnUtil.findColumnsInSelect(
                "select q.fprice from (select f.fname, f.fprice from t_fruit f) q", listed).get(0).getColumnInSelect());
        // Join columns inside an IN subquery, b.fid and i.fbasketid, are reported as condition
        // columns, while the unlisted fnote is not.
        assertEquals(new HashSet<>(listed.subList(1, 3)), KSQLColumnUtil.findColumnsInSelect("select fname from t_fruit where fid in "
                + "(select b.ffruitid from t_basket b join t_basket_item i on i.fbasketid = b.fid where i.fnote = 'gift')", listed)
                .get(0).getColumnInCondition());
    }

    @Test
    void findsColumnsInsideIsNullBetweenNotAndCase() {
        List<Column> listed = Collections.singletonList(PRICE);
        // Each predicate form is checked on its own, and the where text doubles as the assertion
        // message.
        for (String where : new String[] {"fprice is null", "fprice between 1 and 2", "not fprice > 1"}) {
            assertEquals(Collections.singleton(PRICE),
                    KSQLColumnUtil.findColumnsInSelect("select fname from t_fruit where " + where, listed).get(0).getColumnInCondition(), where);
        }
        // A column used only inside a case expression still counts for that output column.
        assertEquals(Collections.singletonList(Collections.singleton(PRICE)), KSQLColumnUtil.findColumnsInSelect(
                "select case when fprice > 1 then 'dear' else 'cheap' end c from t_fruit", listed).get(0).getColumnInSelect());
    }

    @Test
    void sensitiveColumnListNamesTheSecretColumnsThatASelectReads() {
        // Upper-case table and alias names still match and are reported in lower case; the
        // reported column position is 1-based, and fpwd counts as sensitive here even though no
        // watch list is passed.
        String message = DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber, T.FPWD from T_CTSY_TENANT t").get("haveSensitiveOrError");
        assertEquals("查询返回部分：第2列（表“t_ctsy_tenant”中的“fpwd”）为敏感字段；\n", message);
        assertTrue(DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber from t_ctsy_tenant where fappsecret = 'x'")
                .get("haveSensitiveOrError").startsWith("查询条件部分：表“t_ctsy_tenant”中的“fappsecret”"));
        // A select with no sensitive column gives an empty map.
        assertTrue(DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber from t_ctsy_tenant").isEmpty());
    }
}
