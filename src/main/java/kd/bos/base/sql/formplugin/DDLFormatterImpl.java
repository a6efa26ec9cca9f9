package kd.bos.base.sql.formplugin;

/**
 * DDL语句（create、alter）格式化
 */
public class DDLFormatterImpl extends org.hibernate.engine.jdbc.internal.DDLFormatterImpl {
}
