package kd.bos.base.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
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

    private static final List<Column> SECRET = Arrays.asList(new Column("t_ctsy_tenant", "fappsecret"), new Column("t_ctsy_tenant", "fnumber"));

    @Test
    void selectColumnCheckRefusesStarAnywhere() {
        KSQLSelectColumnCheckUtil.check("select a.fid, count(b.fid) from t_ctsy_tenant a, t_ctsy_domain b where a.fid in (select fid from t_x)");
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check("select * from t_ctsy_tenant"));
        assertThrows(IllegalArgumentException.class, () -> KSQLSelectColumnCheckUtil.check("select fid from t_ctsy_tenant; select a.* from t_x a"));
        assertThrows(IllegalArgumentException.class,
                () -> KSQLSelectColumnCheckUtil.check("select fid from t_ctsy_tenant where fid in (select * from t_x)"));
        assertThrows(ParserException.class, () -> KSQLSelectColumnCheckUtil.check("selec fid fro t_ctsy_tenant"));
    }

    @Test
    void findsListedColumnsThroughAliasesJoinsAndSubQueries() {
        FindColumnResult r = KSQLColumnUtil.findColumnsInSelect("select a.fappsecret as s, b.fname, q.n from t_ctsy_tenant a "
                + "left join t_ctsy_domain b on a.fid = b.fid, (select fnumber n from t_ctsy_tenant) q where a.fnumber = '1'", SECRET).get(0);
        assertEquals(Arrays.asList(Collections.singleton(new Column("t_ctsy_tenant", "fappsecret")), Collections.emptySet(),
                Collections.singleton(new Column("t_ctsy_tenant", "fnumber"))), r.getColumnInSelect());
        assertEquals(Collections.singleton(new Column("t_ctsy_tenant", "fnumber")), r.getColumnInCondition());

        FindColumnResult nested = KSQLColumnUtil.findColumnsInSelect("select (select max(t.fappsecret) from t_ctsy_tenant t) m "
                + "from t_ctsy_domain where fid in (select fid from t_ctsy_tenant where fnumber = 'x')", SECRET).get(0);
        assertEquals(Collections.singletonList(Collections.singleton(new Column("t_ctsy_tenant", "fappsecret"))), nested.getColumnInSelect());
        assertEquals(Collections.singleton(new Column("t_ctsy_tenant", "fnumber")), nested.getColumnInCondition());
    }

    @Test
    void sensitiveColumnListNamesTheSecretColumnsThatASelectReads() {
        String message = DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber, T.FPWD from T_CTSY_TENANT t").get("haveSensitiveOrError");
        assertEquals("查询返回部分：第2列（表“t_ctsy_tenant”中的“fpwd”）为敏感字段；\n", message);
        assertTrue(DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber from t_ctsy_tenant where fappsecret = 'x'")
                .get("haveSensitiveOrError").startsWith("查询条件部分：表“t_ctsy_tenant”中的“fappsecret”"));
        assertTrue(DataBaseSystemTableInfo.useSensitiveColumnList("select fnumber from t_ctsy_tenant").isEmpty());
    }
}
