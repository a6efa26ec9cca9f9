/*
 * Any column reference in a parsed query: it carries an alias and can be flattened into simple
 * table columns.
 */
package kd.bos.base.sql.formplugin.ast;

import java.util.List;

public interface Column {

    String getAlias();

    List<SimpleColumn> getSimpleColumn();
}
