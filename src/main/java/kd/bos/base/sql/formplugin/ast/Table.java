/*
 * Common type for table sources such as joins and sub-queries; it carries no members.
 */
package kd.bos.base.sql.formplugin.ast;

public interface Table {

	// 标记接口，不需要实现
}
