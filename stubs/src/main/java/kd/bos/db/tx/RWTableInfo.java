// Stand-in for the host platform: the tables (names without schema) that a statement reads or writes, found by
// JSqlParser's table finder; text that it cannot read gives the names after FROM, JOIN, INTO and UPDATE.
package kd.bos.db.tx;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import kd.bos.ksql.parser.SqlParser;

public class RWTableInfo {

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join|into|update)\\s+([\\w.$\"`\\[\\]]+)");

    private final Set<String> tables = new LinkedHashSet<>();

    public static RWTableInfo parseRWTableInfo(String sql) {
        RWTableInfo info = new RWTableInfo();
        try {
            for (Statement statement : SqlParser.parse(sql)) {
                for (String table : new TablesNamesFinder<Void>().getTables(statement)) {
                    info.add(table);
                }
            }
        } catch (RuntimeException e) {
            Matcher m = TABLE.matcher(sql);
            while (m.find()) {
                info.add(m.group(1));
            }
        }
        return info;
    }

    /** A table by its name, without schema and quotes. */
    private void add(String name) {
        tables.add(name.substring(name.lastIndexOf('.') + 1).replaceAll("[\"`\\[\\]]", ""));
    }

    public Set<String> getAllTables() {
        return tables;
    }
}
