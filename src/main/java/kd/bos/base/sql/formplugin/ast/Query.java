/*
 * Holds what one SELECT reads: its select columns by alias, its condition columns and its table
 * sources by alias. initTable must run before columns are resolved against getMainTable or
 * getTableByAlias, because it fills the alias map and picks the main table.
 */
package kd.bos.base.sql.formplugin.ast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

	private List<Column> select = new ArrayList<>();
	private List<Column> condition = new ArrayList<>();
	private final Map<String, Column> columnAliasMap = new HashMap<>();
	private final Map<String, Table> tableAliasMap = new HashMap<>();
	private Table mainTable;

	public Column getColumnByAlias(String alias) {
		return columnAliasMap.get(alias);
	}

	public void putSelectColumn(Column column) {
		// A later column with the same alias replaces the earlier one in the alias map, though
		// both stay in the select list.
		columnAliasMap.put(column.getAlias(), column);
		select.add(column);
	}

	public void putConditionColumn(List<SimpleColumn> columns) {
		condition.addAll(columns);
	}

	/**
	 * The first simple table or sub-query registered becomes the main table, and a join registers
	 * its left side before its right, so the leftmost source wins. Join condition columns are
	 * looked up only after both sides are in the map, and an unknown alias throws.
	 */
	public void initTable(Table table) {
		if (table instanceof SimpleTable) {
			tableAliasMap.put(((SimpleTable) table).getAlias(), table);
			if (mainTable == null) {
				mainTable = table;
			}
		} else if (table instanceof SubTable) {
			tableAliasMap.put(((SubTable) table).getTableAlias(), table);
			if (mainTable == null) {
				mainTable = table;
			}
		} else if (table instanceof JoinTable) {
			initTable(((JoinTable) table).getLeft());
			initTable(((JoinTable) table).getRight());
			List<Column> conditionColumns = ((JoinTable) table).getCondition();
			for (Column conditionColumn : conditionColumns) {
				for (SimpleColumn simpleColumn : conditionColumn.getSimpleColumn()) {
					Table t = tableAliasMap.get(simpleColumn.getTable());
					if (t == null) {
						throw new RuntimeException(String.format("Unknown table alias:%s on condition.",
								simpleColumn.getTable()));
					}
					condition.addAll(relevanceTable(simpleColumn, t));
				}
			}
		}
	}

	/**
	 * For a plain table, the column's table alias is rewritten to the real table name and the
	 * column is marked replaced. For a sub-query, the result is the simple columns behind its only
	 * select column, or behind the select column with the same alias.
	 */
	private List<SimpleColumn> relevanceTable(SimpleColumn column, Table table) {
		if (table instanceof SimpleTable) {
			List<SimpleColumn> scs = new ArrayList<>();
			column.setTable(((SimpleTable) table).getName());
			column.setReplaceTable(true);
			scs.add(column);
			return scs;
		}
		if (((SubTable) table).getQuery().getSelect().size() == 1) {
			return ((SubTable) table).getQuery().getSelect().get(0).getSimpleColumn();
		}
		Column subColumn = ((SubTable) table).getQuery().getColumnByAlias(column.getAlias());
		return subColumn.getSimpleColumn();
	}

	public Table getMainTable() {
		return mainTable;
	}

	public Table getTableByAlias(String tableAlias) {
		return tableAliasMap.get(tableAlias);
	}

	public List<Column> getSelect() {
		return select;
	}

	public List<Column> getCondition() {
		return condition;
	}
}
