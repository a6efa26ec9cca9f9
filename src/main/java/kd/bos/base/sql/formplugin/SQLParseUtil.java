package kd.bos.base.sql.formplugin;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class SQLParseUtil {

	private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";

    /**
     * 检查sql是否调用了ascii或substr函数
     *
     * @param sql the sql
     */
    public static void checkSQLFunction(String sql) throws IllegalArgumentException {
        // Null SQL passes without a check.
        if (sql == null) {
            return;
        }
        sql = sql.toLowerCase();
        // Lowercasing makes the match case-insensitive. Whitespace may stand before "(", and at least
        // one character, line breaks included, is required between "(" and some later ")", so
        // "ascii()" does not match.
        String rex = "(ascii\\s*\\(.+\\))|(substr\\s*\\(.+\\))";
        Pattern pattern = Pattern.compile(rex, Pattern.DOTALL);
        if (pattern.matcher(sql).find()) {
            throw new IllegalArgumentException(ResManager.loadKDString("KSQL禁用ascii和substr函数", "SQLParseUtil_0", BOS_BASE_FORMPLUGIN));
        }
    }
}
