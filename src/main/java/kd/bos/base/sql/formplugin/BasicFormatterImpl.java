package kd.bos.base.sql.formplugin;

/**
 * DML语句（select、insert、update、delete）格式化
 */
public class BasicFormatterImpl extends org.hibernate.engine.jdbc.internal.BasicFormatterImpl {
}
