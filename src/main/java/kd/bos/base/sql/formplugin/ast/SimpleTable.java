package kd.bos.base.sql.formplugin.ast;

/**
 * A real table of a FROM clause with its alias (the table name when it has none).
 */
public class SimpleTable implements Table {

    private final String name;
    private final String alias;

    public SimpleTable(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
