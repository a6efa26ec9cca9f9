/*
 * Holds, per database type code, a list of system table names, plus a table-to-sensitive-columns
 * map, both loaded once from classpath text files by the static initializer and only read
 * afterwards. isSystemTable looks a table name up in the list for a type, with GS100 substitution
 * and Dameng prefix matching. useSensitiveColumnList turns the configured columns into
 * KSQLColumnUtil.Column values, asks KSQLColumnUtil where they occur in a SQL text, and formats
 * the hits into one message. getTableColumnMap flattens the same configuration into a set of
 * column names.
 */
package kd.bos.base.sql.formplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * @description: 数据库系统表信息类，用于对数据库系统表的判断及其他功能
 */
public class DataBaseSystemTableInfo {

    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(DataBaseSystemTableInfo.class);

    /**
     * 数据库类型 oracle
     */
    private static final String DATA_BASE_TYPE_ORACLE = "0";

    /**
     * 数据库类型 postgresql
     */
    private static final String DATA_BASE_TYPE_POST_GRE_SQL = "1";

    /**
     * 数据库类型 mysql
     */
    private static final String DATA_BASE_TYPE_MYSQL = "2";

    /**
     * 数据库类型 dameng
     */
    private static final String DATA_BASE_TYPE_MD = "3";

    /**
     * 数据库类型 GS
     */
    private static final String DATA_BASE_TYPE_GS = "4";

    /**
     * 数据库类型 gs100(与pg设置pg_as_gs100:true方式不同)
     */
    private static final String DATA_BASE_TYPE_GS100 = "5";

    /**
     * 数据库类型 sqlserver
     */
    private static final String DATA_BASE_TYPE_SQLSERVER = "6";

    /**
     * oracle 数据库系统表文件
     */
    private static final String ORACLE_SYSTEM_TABLE_FILE = "/oracle_system_tables.txt";

    /**
     * postgresql 数据库系统表文件
     */
    private static final String POST_GRE_SQL_SYSTEM_TABLE_FILE = "/postgresql_system_tables.txt";

    /**
     * mysql 数据库系统表文件
     */
    private static final String MYSQL_SYSTEM_TABLE_FILE = "/mysql_system_tables.txt";

    /**
     * dm 数据库系统表文件
     */
    private static final String DM_SYSTEM_TABLE_FILE = "/dm_system_tables.txt";

    /**
     * gs100
     */
    private static final String GS100_SYSTEM_TABLE_FILE = "/gs100_system_tables.txt";

    /**
     * sqlserver 数据库系统表文件
     */
    private static final String SQLSERVER_SYSTEM_TABLE_FILE = "/sqlserver_system_tables.txt";

    /**
     * table_sensitive_columns
     */
    private static final String TABLE_SENSITIVE_COLUMN_FILE = "/table_sensitive_column.txt";

    /**
     * 数据库系统表map
     */
    private static final Map<String, List<String>> DATA_BASE_SYSTEM_TABLE_MAP = new HashMap<>(5);

    /**
     * 敏感字段列表
     */
    private static final Map<String, String[]> TABLE_COLUMN_MAP = new HashMap<>(5);

    /**
     * formplugin
     */
    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";

    /**
     * 初始化各数据库系统表集合
     */
    static {
        // Each call builds its own list from one file; type "4" reads the PostgreSQL file as well,
        // and a file that fails to load leaves its type code with no entry.
        initTableMapping(DATA_BASE_TYPE_ORACLE, ORACLE_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_POST_GRE_SQL, POST_GRE_SQL_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_MYSQL, MYSQL_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_MD, DM_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_GS, POST_GRE_SQL_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_GS100, GS100_SYSTEM_TABLE_FILE);
        initTableMapping(DATA_BASE_TYPE_SQLSERVER, SQLSERVER_SYSTEM_TABLE_FILE);
        // 敏感字段
        initTableCloumnMapping(TABLE_SENSITIVE_COLUMN_FILE);
    }

    private DataBaseSystemTableInfo() {
    }

    /**
     * 初始化数据库系统表信息
     *
     * @param type     数据库类型
     * @param filePath 文件路径
     */
    private static void initTableMapping(String type, String filePath) {
        // Each line is kept verbatim as one table name, blank lines included; they are skipped
        // later in isSystemTable. The list is put into the map only after the whole file is read,
        // so no partial list is stored. A missing resource makes getResourceAsStream return null,
        // building the reader then fails, and the exception is only logged.
        try (InputStream in = DataBaseSystemTableInfo.class.getResourceAsStream(filePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            List<String> tableNames = new ArrayList<>(10);
            String line;
            while ((line = reader.readLine()) != null) {
                tableNames.add(line);
            }
            DATA_BASE_SYSTEM_TABLE_MAP.put(type, tableNames);
        } catch (Exception e) {
            log.warn(String.format("初始化数据库类型为:%s,文件名为:%s的数据库系统表信息失败...", type, filePath), e);
        }
    }

    /**
     * 判断要操作的表是否属于数据库系统表
     *
     * @param tableName 表名
     * @param type      数据库类型
     * @return true:是，false:否
     */
    public static boolean isSystemTable(String tableName, String type) {
        // 判断是否是GS100
        boolean isGs100Db = (DATA_BASE_TYPE_GS.equals(type) || DATA_BASE_TYPE_POST_GRE_SQL.equals(type))
                && Boolean.getBoolean("pg_as_gs100");
        // When the JVM system property pg_as_gs100 is "true" and the type is "1" or "4", the GS100
        // list (type "5") is compared instead; e.g. type "1" with -Dpg_as_gs100=true checks
        // gs100_system_tables.txt.
        if (isGs100Db) {
            type = DATA_BASE_TYPE_GS100;
        }
        Map<String, List<String>> systemTableMap = getDataBaseSystemTableMap();
        // 获取当前数据库系统表集合
        List<String> tables = systemTableMap.get(type);
        // An unknown type, or one whose file failed to load or was empty, gives false rather than
        // an error.
        if (CollectionUtils.isEmpty(tables)) {
            return false;
        }
        // 判断表名是否与当前数据库系统表逐个对比
        for (String table : tables) {
            // An empty entry must be skipped here, since for Dameng startsWith("") would match
            // every table name.
            if (StringUtils.isBlank(table)) {
                continue;
            }
            // 达梦按表名前缀匹配
            if (DATA_BASE_TYPE_MD.equals(type) && tableName.startsWith(table)) {
                // For Dameng each entry is a prefix: an entry "ab" matches table "abc"; other
                // types reach only the exact, case-sensitive comparison below.
                return true;
            }
            if (tableName.equals(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获得不可修改的数据库系统表信息
     *
     * @return Map
     */
    private static Map<String, List<String>> getDataBaseSystemTableMap() {
        // Returns a read-only view over the static map on each call, not a copy.
        return Collections.unmodifiableMap(DATA_BASE_SYSTEM_TABLE_MAP);
    }

    /**
     * 初始化数据库敏感字段信息
     *
     * @param filePath 文件路径
     */
    private static void initTableCloumnMapping(String filePath) {
        // Each line has the form "table:col1,col2": the trimmed part before the first colon is the
        // key, and the trimmed part after it is split on commas into the column array; a later
        // line for the same table replaces the earlier one. A missing resource leaves the map
        // empty.
        InputStream in = DataBaseSystemTableInfo.class.getResourceAsStream(filePath);
        if (in == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                TABLE_COLUMN_MAP.put(line.split(":")[0].trim(), line.split(":")[1].trim().split(","));
            }
        } catch (IOException e) {
            // An I/O error stops reading; lines already read stay in the map.
            log.warn(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                log.warn(e);
            }
        }
    }

    /**
     * 查找查询部分是否查询了敏感字段
     *
     * @param sql sql语句
     * @return 提示
     */
    public static Map<String, String> useSensitiveColumnList(String sql) {
        // The result is empty when nothing sensitive is found or the SQL cannot be analysed;
        // otherwise its only key, haveSensitiveOrError, holds the message.
        Map<String, String> returnMap = new HashMap<>();
        // Column lowercases table and column, which keeps these pairs comparable with the
        // lowercased SQL that KSQLColumnUtil parses.
        List<KSQLColumnUtil.Column> sensitiveColumns = new ArrayList<>(10);
        for (Map.Entry<String, String[]> entry : TABLE_COLUMN_MAP.entrySet()) {
            String table = entry.getKey();
            String[] columns = entry.getValue();
            for (String column : columns) {
                sensitiveColumns.add(new KSQLColumnUtil.Column(table, column));
            }
        }
        List<KSQLColumnUtil.FindColumnResult> findResults = null;
        try {
            //先判断是否有异常---可能因为语法直接异常了
            findResults = KSQLColumnUtil.findColumnsInSelect(sql, sensitiveColumns);
        } catch (Exception e) {
            // A parse failure is only logged and gives the same empty map as SQL with no hits.
            log.warn("KSQLColumnUtil findColumnsInSelect error " + e);
            return returnMap;
        }
        try {
            if (findResults == null || findResults.size() == 0) {
                return returnMap;
            }
            StringBuilder message = new StringBuilder();
            StringBuilder temp = new StringBuilder();
            // Only the first statement's result is read. Each index of columnInSelect stands for
            // one select item.
            List<Set<KSQLColumnUtil.Column>> columnInSelect = findResults.get(0).getColumnInSelect();
            int columnInSelectlength = columnInSelect.size();

            for (int i = 0; i < columnInSelectlength; i++) {
                Set<KSQLColumnUtil.Column> set = columnInSelect.get(i);
                if (set.size() == 0) {
                    continue;
                }
                // For each select item with hits this builds, with the default texts, a fragment
                // such as 第2列（表“t”中的“a，b”）， in which the item number is 1-based and the columns
                // are grouped per table; the substring drops the comma after the last column.
                temp.append(String.format(ResManager.loadKDString("第%s列", "DataBaseSystemTableInfo_0", BOS_BASE_FORMPLUGIN),i + 1));
                Map<String, String> selectDistincTableMap = new HashMap<>();
                for (KSQLColumnUtil.Column column : set) {
                    selectDistincTableMap.put(column.getTable(),
                            (selectDistincTableMap.get(column.getTable()) == null ? "" : selectDistincTableMap.get(column.getTable())) + column.getColumn() + "，");
                }
                temp.append("（");
                for (Map.Entry<String, String> entry : selectDistincTableMap.entrySet()) {
                    String msg = String.format(ResManager.loadKDString("表“%1$s”中的“%2$s”", "DataBaseSystemTableInfo_1", BOS_BASE_FORMPLUGIN),entry.getKey(), entry.getValue().substring(0, entry.getValue().length() - 1));
                    temp.append(msg);
                    temp.append("，");
                }
                // 移除掉最后的逗号
                temp.delete(temp.length() - 1, temp.length());
                temp.append("），");
            }

            // subSequence drops the trailing comma, giving e.g. 查询返回部分：第2列（表“t”中的“a”）为敏感字段；
            // followed by a newline.
            if (temp.length() > 0) {
                message.append(ResManager.loadKDString("查询返回部分：", "DataBaseSystemTableInfo_2", BOS_BASE_FORMPLUGIN))
                        .append(temp.subSequence(0, temp.length() - 1))
                        .append(ResManager.loadKDString("为敏感字段；", "DataBaseSystemTableInfo_3", BOS_BASE_FORMPLUGIN))
                        .append("\n");
            }

            // Condition hits form one set for the whole statement, so they are grouped per table
            // with no item numbers.
            Set<KSQLColumnUtil.Column> columnInCondition = findResults.get(0).getColumnInCondition();
            Iterator<KSQLColumnUtil.Column> it = columnInCondition.iterator();
            temp = new StringBuilder();

            Map<String, String> whereDistincTableMap = new HashMap<>();
            while (it.hasNext()) {
                KSQLColumnUtil.Column column = it.next();
                whereDistincTableMap.put(column.getTable(),
                        (whereDistincTableMap.get(column.getTable()) == null ? "" : whereDistincTableMap.get(column.getTable())) + column.getColumn() + "，");
            }
            for (Map.Entry<String, String> entry : whereDistincTableMap.entrySet()) {
                String msg = String.format(ResManager.loadKDString("表“%1$s”中的“%2$s”", "DataBaseSystemTableInfo_1", BOS_BASE_FORMPLUGIN),entry.getKey(), entry.getValue().substring(0, entry.getValue().length() - 1));
                temp.append(msg);
                temp.append("，");
            }

            if (temp.length() > 0) {
                message.append(ResManager.loadKDString("查询条件部分：", "DataBaseSystemTableInfo_4", BOS_BASE_FORMPLUGIN))
                        .append(temp.subSequence(0, temp.length() - 1))
                        .append(ResManager.loadKDString("为敏感字段；", "DataBaseSystemTableInfo_3", BOS_BASE_FORMPLUGIN));
            }

            if (message.length() > 0) {
                returnMap.put("haveSensitiveOrError", message.toString());
            }
            return returnMap;
        } catch (Exception e) {
            // A formatting failure returns its exception message under the same key as a findings
            // message.
            log.warn(e);
            returnMap.put("haveSensitiveOrError", e.getMessage());
            return returnMap;
        }
    }

    /**
     * 返回当前数据库敏感字段map
     *
     * @return 敏感字段名到字段名的映射
     */
    public static Map<String, String> getTableColumnMap() {
        // 如果map为空,返回新建的空map
        if (CollectionUtils.isEmpty(TABLE_COLUMN_MAP)) {
            return new HashMap<>();
        }
        // Maps each column name to itself across all tables, so it acts as a set of names; the
        // same column under two tables gives one entry.
        Map<String, String> columnMap = new HashMap<>(10);
        try {
            for (Map.Entry<String, String[]> entry : TABLE_COLUMN_MAP.entrySet()) {
                String table = entry.getKey();
                String[] columns = entry.getValue();
                for (String column : columns) {
                    columnMap.put(column, column);
                }
            }
        } catch (Exception e) {
            log.warn("读取设置的表敏感字段异常 " + e);
        }
        return columnMap;
    }
}
